/*
 * Runs registration with the service at jid over jabber:iq:register, driven by the numeric state
 * field. requestForm asks for the form and sets state 1; handleResult in that state turns each
 * plain child element into a FormField and shows them as text fields. Save validates and submits
 * the values under id reg1 with state 2, and the reply moves state to 3 on a result or 5
 * otherwise; unregister sends a remove under id unreg1 with state 6, answered by 7 or 8. The
 * static session must be set before any request is sent.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.xmlpull.v1.XmlPullParser;

import net.selviren.client.SelvirenClient;

public final class RegistrationForm implements CommandListener {
	/**
	 * Values used: 1 form requested, 2 submitted, 3 submit succeeded, 5 submit failed, 6 remove
	 * sent, 7 remove succeeded, 8 remove failed.
	 */
	public int state;
	/**
	 * Id of the last set request; replies with a different id leave the state unchanged.
	 */
	public String pendingId;
	public String jid;
	public Vector fields;
	public String instructions;
	private Command saveCommand;
	private Command cancelCommand;
	
	public static XmppSession session;
	
	public RegistrationForm(String jid) {
		this.jid = jid;
		
		fields = new Vector();
		instructions = "";
		pendingId = null;
		
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.EXIT, 10);
	}
	
	public final void unregister() {
		StringBuffer xml = new StringBuffer();
		xml.append("<iq to=\"").append(jid).append("\" from=\"");
		xml.append(session.fullJid.getFullJid());
		xml.append("\" type=\"set\" id=\"unreg1\">");
		xml.append("<query xmlns='jabber:iq:register'><remove/></query></iq>");
		
		pendingId = "unreg1";
		state = 6;
		
		session.sendRaw(xml.toString());
	}
	
	public final void requestForm() {
		StringBuffer xml = new StringBuffer();
		xml.append("<iq to=\"").append(jid).append("\" from=\"");
		xml.append(session.fullJid.getFullJid());
		// This get carries no id, and state 1 in handleResult accepts whatever reply comes next.
		xml.append("\" type=\"get\">");
		xml.append("<query xmlns='jabber:iq:register'/></iq>");
		
		state = 1;
		
		session.sendRaw(xml.toString());
	}
	
	/**
	 * Returns the state after handling so the caller can follow progress; states without a case
	 * return unchanged without reading the parser.
	 */
	public final int handleResult(String id, String type, XmlParser parser) throws XmppException, IOException {
		switch(state) {
		case 1:
			while(parser.nextTag() == XmlPullParser.START_TAG) {
				String name = parser.tagName;
				
				if("instructions".equals(name)) {
					instructions = parser.readText();
				}
				else if("x".equals(name) && ("jabber:x:data".equals(parser.getAttribute(null, "xmlns")) || "jabber:iq:gateway:register".equals(parser.getAttribute(null, "xmlns")))) {
					// data forms are not supported
					parser.skip();
				}
				else if("registered".equals(name)) {
					// already registered
					parser.skip();
				}
				else {
					// Any other child becomes a required text field named after the element, with
					// its text as the default value.
					String value = parser.readText();
					fields.addElement(new FormField(name, value));
				}
			}
			
			// State stays 1 after the form is shown; only Save moves it on.
			showForm();
			
			break;
		case 2:
		case 3:
			// The body is skipped here so the parser stays aligned for the caller.
			if(pendingId == null || !pendingId.equals(id)) {
				parser.skip();
				break;
			}

			// A missing type or anything but result, for example error, counts as failure and
			// gives state 5.
			if(type == null || !"result".equals(type)) {
				state = 5;
			}
			else {
				state = 3;
			}
			
			parser.skip();
			
			break;

		case 6: // unregister cb
			// an error reply comes at its start tag: its body is skipped as in cases 2 and 3
			parser.skip();
			if(pendingId == null || !pendingId.equals(id)) {
				break;
			}

			if(type == null || !"result".equals(type)) {
				state = 8;
			}
			else {
				state = 7;
			}
			
			break;
		}
		
		return state;
	}
	
	private void showForm() {
		Form f = new Form("IM Networks");
		
		Enumeration e = fields.elements();
		FormField field;
		Item item;
		
		if(instructions != null && !"".equals(instructions)) {
			f.append(new StringItem("", instructions));
		}
		
		while(e.hasMoreElements()) {
			field = (FormField) e.nextElement();
			item = null;
			
			if(field.type == null) {
				// Each untyped field becomes a text field of at most 40 characters, marked
				// sensitive and non-predictive, with a lowercase Latin input hint; the item is
				// kept on the field so Save can read it back.
				TextField tf = new TextField(field.label, field.defaultValue, 40, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
				tf.setInitialInputMode("MIDP_LOWERCASE_LATIN");
				item = tf;
			}
			
			field.item = item;
			f.append(item);
		}
		
		f.addCommand(saveCommand);
		f.addCommand(cancelCommand);
		f.setCommandListener(this);
		
		SelvirenClient.getInstance().navigator.show(f);
	}

	/**
	 * The finally block pops the form and shows the main screen on every command, Cancel included;
	 * a failed validation leaves the form up under its alert.
	 */
	public final void commandAction(Command cmd, Displayable screen) {
		boolean keepForm = false;
		try {
			FormField field;
			
			if(cmd == saveCommand) {
				// validate form data
				Enumeration e = fields.elements();
				
				while(e.hasMoreElements()) {
					field = (FormField) e.nextElement();

					// Validation stops at the first required field whose value is empty.
					if(field.required) {
						boolean valid = true;
						String value;
						
						if(field.type == null) {
							value = ((TextField) field.item).getString();
							
							if(value == null || "".equals(value)) {
								valid = false;
							}
						}
						
						if(!valid) {
							Alert a = new Alert("Error", field.label + " is required", null, AlertType.ERROR);
							a.setTimeout(Alert.FOREVER);
							
							SelvirenClient.getInstance().alerts.showAlert(a);
							keepForm = true;
							return;
						}
					}
				}
				
				StringBuffer xml = new StringBuffer();
				xml.append("<iq to=\"").append(jid).append("\" from=\"");
				xml.append(session.fullJid.getFullJid());
				xml.append("\" type=\"set\" id=\"reg1\">");
				xml.append("<query xmlns='jabber:iq:register'>");
				
				// pendingId and state change before the send so the reply to reg1 is matched.
				pendingId = "reg1";
				state = 2;
				
				e = fields.elements();
				while(e.hasMoreElements()) {
					field = (FormField) e.nextElement();
					
					if(field.type == null) {
						String value = ((TextField) field.item).getString();

						// Each value goes out as an element named by varName; a field named
						// username holding a<b gives <username>a&lt;b</username>.
						xml.append("<").append(field.varName).append(">");
						xml.append(escapeXml(value));
						xml.append("</").append(field.varName).append(">");
					}
				}
				
				xml.append("</query></iq>");
				session.sendRaw(xml.toString());
			}
		}
		finally {
			if(!keepForm) {
				SelvirenClient.getInstance().navigator.showPending();
				SelvirenClient.getInstance().showMainScreen();
			}
		}
	}
	
	// escapes XML special characters in user-entered text
	private static String escapeXml(String text) {
		if(text == null) {
			return null;
		}
		
		// Only &, < and > are replaced and quotes pass through; for example a&b>c becomes
		// a&amp;b&gt;c.
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			
			if(ch == '&') {
				out.append("&amp;");
			}
			else if(ch == '<') {
				out.append("&lt;");
			}
			else if(ch == '>') {
				out.append("&gt;");
			}
			else {
				out.append(ch);
			}
		}
		
		return out.toString();
	}
}
