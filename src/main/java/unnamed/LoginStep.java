package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;

/**
 * One registration step: run forwards a server reply to the form task and tracks whether more
 * replies are awaited.
 */
public final class LoginStep
{
	public ChoiceGroup choices;
	public RegistrationForm task;
	public String key;
	public String value;
	public String input;
	public boolean waiting;
	public boolean cancelled;
	public int kind;

	public LoginStep( String k, String v, int type)
	{
		task = null;
		key = k;
		value = v;
		kind = type;
		choices = null;
		waiting = false;
		cancelled = false;
		input = "";
	}

	/**
	 * Returns -1 when neither start method has created a task.
	 */
	public final int run(String from, String id, XmlParser parser) throws IOException, XmppException
	{
		int result;

		if(task == null)
			return -1;

		result = task.handleResult( from, id, parser );

		switch( result )
		{
			// Results 3 and 4 mean more replies are expected; 5 and 7 end the wait; other codes
			// leave waiting unchanged.
			case 3:
			case 4:
				waiting = true;
			break;

			case 7:
			case 5:
				waiting = false;
			break;
		}
		return result;
	}

	public final void start( )
	{
		task = new RegistrationForm( key );
		task.unregister();
	}

	/**
	 * display is not used; only the form request differs from start.
	 */
	public final void startWithDisplay( final Display display)
	{
		task = new RegistrationForm( key );
		task.requestForm();
	}
}
