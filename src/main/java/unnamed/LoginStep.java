package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;

/**
 * One IM network's gateway: whether the user is registered with it and whether it is active, its
 * description, and the registration form handleResult forwards the gateway's replies to.
 */
public final class LoginStep
{
	public ChoiceGroup choices;
	public RegistrationForm form;
	public String jid;
	public String name;
	public String description;
	public boolean registered;
	public boolean active;
	public int action;

	public LoginStep( String jid, String name, int action)
	{
		form = null;
		this.jid = jid;
		this.name = name;
		this.action = action;
		choices = null;
		registered = false;
		active = false;
		description = "";
	}

	/**
	 * Returns -1 when neither register nor unregister has created a form.
	 */
	public final int handleResult(String id, String type, XmlParser parser) throws IOException, XmppException
	{
		int result;

		if(form == null)
			return -1;

		result = form.handleResult( id, type, parser );

		switch( result )
		{
			// Results 3 and 4 mean registered; 5 and 7 mean not registered; other codes leave
			// registered unchanged.
			case 3:
			case 4:
				registered = true;
			break;

			case 7:
			case 5:
				registered = false;
			break;
		}
		return result;
	}

	public final void unregister( )
	{
		form = new RegistrationForm( jid );
		form.unregister();
	}

	/**
	 * display is not used; only the form request differs from unregister.
	 */
	public final void register( final Display display)
	{
		form = new RegistrationForm( jid );
		form.requestForm();
	}
}
