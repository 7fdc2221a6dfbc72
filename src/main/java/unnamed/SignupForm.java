/*
 * Builds a signup form for username, password, mobile, email, date of birth, gender and sexuality.
 * On Register it checks the required fields locally and hands itself to the session's register
 * call. Error codes, whether from that check or passed to showErrors later, are mapped to text on
 * per-field error items, and rebuildForm places each non-empty error directly above its field.
 * submit stores the credentials and reconnects, while Cancel disconnects and returns to the main
 * screen.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.selviren.client.SelvirenClient;

public final class SignupForm implements CommandListener {
		
	private SettingsScreen settings;

	private ChatManager navigator;

	private TextField usernameField;

	private TextField passwordField;

	private TextField mobileField;

	private DateField dobField;

	private ChoiceGroup genderGroup;

	private ChoiceGroup sexualityGroup;

	private StringItem usernameError;

	private StringItem passwordError;

	private StringItem mobileError;

	private StringItem dobError;

	private StringItem genderError;

	private StringItem sexualityError;

	private StringItem emailError;

	private TextField emailField;

	private final String[] sexualityOptions = { "Straight", "Gay", "Bisexual" };

	private final String[] genderOptions = { "Male", "Female" };

	private Form form;

	private Command registerCommand;

	private Command cancelCommand;

	public SignupForm(SettingsScreen settings, ChatManager navigator) {
		this.settings = settings;
		
		this.navigator = navigator;
		// Prefills the saved account's username and password, each limited to 16 characters.
		usernameField = new TextField("Username",
				settings.account.username, 16, TextField.ANY);
		passwordField = new TextField("Password",
				settings.account.password, 16, TextField.PASSWORD);
		mobileField = new TextField("Mobile", "", 16, TextField.PHONENUMBER);
		emailField = new TextField("Email","",25,TextField.EMAILADDR);
		
		dobField = new DateField("Date of birth:", DateField.DATE);
		Calendar cal = Calendar.getInstance();
		// Defaults the date to today minus 16 years, which puts it at the age limit named by error
		// 1003101.
		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 16);
		dobField.setDate(cal.getTime());
		genderGroup = new ChoiceGroup("Gender",
				ChoiceGroup.EXCLUSIVE, genderOptions, null);
		genderGroup.setSelectedIndex(0, true);
		sexualityGroup = new ChoiceGroup("Sexuality",
				ChoiceGroup.EXCLUSIVE, sexualityOptions, null);
		sexualityGroup.setSelectedIndex(0, true);
		// Error items start empty, and an empty text means rebuildForm leaves that item off the
		// form.
		usernameError = new StringItem("Error", "");
		passwordError = new StringItem("Error", "");
		mobileError = new StringItem("Error", "");
		dobError = new StringItem("Error", "");
		genderError = new StringItem("Error", "");
		sexualityError = new StringItem("Error", "");
		emailError = new StringItem("Error","");
		form = new Form("Signup");
		registerCommand = new Command("Register", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.EXIT, 10);
		form.addCommand(registerCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

	}

	/**
	 * deleteAll comes first so that repeated calls do not duplicate items. The append order sets
	 * the layout, with each error item, when set, going just before its own field.
	 */
	private void rebuildForm() {
		form.deleteAll();
		if (!usernameError.getText().equals("")) {
			form.append(usernameError);
		}
		form.append(usernameField);
		if (!passwordError.getText().equals("")) {
			form.append(passwordError);
		}
		form.append(passwordField);
		if (!mobileError.getText().equals("")) {
			form.append(mobileError);
		}
		form.append(mobileField);
		
		if (!emailError.getText().equals("")) {
			form.append(emailError);
		}
		form.append(emailField);
		
		if (!dobError.getText().equals("")) {
			form.append(dobError);
		}
		form.append(dobField);
		if (!genderError.getText().equals("")) {
			form.append(genderError);
		}
		form.append(genderGroup);
		if (!sexualityError.getText().equals("")) {
			form.append(sexualityError);
		}
		form.append(sexualityGroup);
		
	}

	/**
	 * Codes arrive as strings. Any that fails to parse is skipped, and an unknown number changes
	 * no field. Texts are only set here, never cleared, so callers must clear them first, as
	 * commandAction does. For example, a vector holding 1000105 and 1002101 sets the username and
	 * mobile errors, and both appear above their fields. The alert shows even when nothing was
	 * set.
	 */
	public final void showErrors(Vector errors) {
		for (int i = 0; i < errors.size(); i++) {
			String code = (String) errors.elementAt(i);
			try {
				int errorCode = Integer.parseInt(code);
				switch (errorCode) {
				case 1000100:
					usernameError.setText("username empty");
					break;
				case 1000101:
					usernameError.setText("username too short");
					break;
				case 1000102:
					usernameError.setText("username too long");
					break;
				case 1000103:
					usernameError.setText("username invalid");
					break;
				case 1000104:
					usernameError.setText("username unavailable");
					break;
				case 1000105:
					usernameError
							.setText("username taken, please choose another");
					break;
				case 1001100:
					passwordError.setText("password empty");
					break;
				case 1001101:
					passwordError.setText("password too short");
					break;
				case 1001102:
					passwordError.setText("password too long");
					break;
				case 1002100:
					mobileError.setText("mobile empty");
					break;
				case 1002101:
					mobileError.setText("invalid phone number");
					break;
				case 1002102:
					mobileError.setText("UK number must start 44 but not 440");
					break;
				case 1002103:
					mobileError.setText("this number is banned");
					break;
				case 1002104:
					mobileError.setText("this phone number is already signed up");
					break;
				case 1003100:
					dobError.setText("bad date of birth");
					break;
				case 1003101:
					dobError.setText("too young - must be 16 or over");
					break;
				case 1003102:
					dobError.setText("invalid date of birth");
					break;
				case 1004100:
					sexualityError.setText("please choose a valid sexuality");
					break;
				case 1005100:
					genderError.setText("please choose a valid gender");
					break;
				case 1019100:
					emailError.setText("Email invalid");
					break;
				}

			} catch (NumberFormatException e) {
			}
		}
		rebuildForm();
		Alert error = new Alert("Register","There are errors in your registration details. Please correct",null,AlertType.INFO);
		error.setTimeout(2000);
		navigator.showAlertOn(this.form, error);
	}
	
	/**
	 * Saves the entered username and password as an existing account (new account off), then
	 * reconnects so the new credentials are used. The 2-second sleep blocks the calling thread
	 * between the disconnect and the connect.
	 */
	public final void submit() {
		AccountSettings account = settings.account;
		account.setUsername(usernameField.getString());
		account.setPassword(passwordField.getString());
		account.setNewAccount(false);
		settings.saveAccount();
		SelvirenClient.getInstance().disconnect();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException ex) {
		}
		SelvirenClient.getInstance().connect();
	}

	/**
	 * Rebuilds first so the form reflects the current error texts.
	 */
	public final void showForm() {
		rebuildForm();
		navigator.switchTo(form);
	}

	public final String getUsername() {
		return usernameField.getString();
	}

	public final String getPassword() {
		return passwordField.getString();
	}

	public final String getMobile() {
		return mobileField.getString();
	}
	
	public final Date getDateOfBirth() {
		return dobField.getDate();
	}
	
	public final String getEmail() {
		return emailField.getString();
	}
	
	public final String getSexualityCode() {
		// Maps the selected index to a one-letter code in option order; any other index, such as
		// -1 for no selection, gives an empty string.
		switch (sexualityGroup.getSelectedIndex()) {
		case 0:
			return "s";
		case 1:
			return "g";
		case 2:
			return "b";
		}
		return "";
	}

	public final String getGenderCode() {
		switch (genderGroup.getSelectedIndex()) {
		case 0:
			return "m";
		case 1:
			return "f";
		}
		return "";
	}

	/**
	 * Must run before validation, because showErrors only sets texts and stale messages would
	 * otherwise stay.
	 */
	private void clearErrors() {
		usernameError.setText("");
		passwordError.setText("");
		mobileError.setText("");
		dobError.setText("");
		sexualityError.setText("");
		genderError.setText("");
		emailError.setText("");
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			// Posts a note to the console chat, drops the connection and returns to the main
			// screen.
			navigator.consoleChat.addRemoteMessage("Register Cancelled");
			SelvirenClient.getInstance().disconnect();
			SelvirenClient.getInstance().showMainScreen();
		} else if (command == registerCommand) {
			clearErrors();
			Vector errorCodes = new Vector();
			// Only emptiness is checked here, in the order username, mobile, password, date and
			// email. The other codes handled in showErrors are never produced by this method.
			if (getUsername() == null || "".equals(getUsername())) {
				errorCodes.addElement("1000100");
			}
			if (getMobile() == null || "".equals(getMobile())) {
				errorCodes.addElement("1002100");
			}
			if (getPassword() == null || "".equals(getPassword())) {
				errorCodes.addElement("1001100");
			}
			if (getDateOfBirth() == null) {
				errorCodes.addElement("1003100");
			}
			if (getEmail() == null || "".equals(getEmail())) {
				errorCodes.addElement("1019100");
			}
			if (errorCodes.size() > 0) {
				showErrors(errorCodes);
			} else {
				try {
				// register receives this form. The sending alert appears over the console chat
				// only if requireSession and register both finish without a ChatException;
				// otherwise the console chat is shown with no alert.
				SelvirenClient.getInstance().requireSession().register(this);	
				Alert sent = new Alert("Register","Sending details. Please wait...",null,AlertType.INFO);
				sent.setTimeout(2000);
				navigator.showAlertOn(navigator.consoleChat, sent);
				} catch (ChatException e) {
					navigator.switchTo(navigator.consoleChat);
				}
			}
		}
	}

}
