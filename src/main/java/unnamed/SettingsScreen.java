/*
 * Keeps connection and account settings in two RMS record stores and offers forms to edit them.
 * load reads them, or creates them on first run. The "config" store keeps the version string at
 * record 1, BoshSettings bytes at 2 and the account record id at 3, and the "account" store keeps
 * AccountSettings at that id. Each show*Form method fills a form from config and account and sets
 * screenState, which commandAction uses on Save to pick the fields to check and the records to
 * write. Setters return an error message or null: an error is shown in an alert with nothing
 * saved, while a successful Save or Cancel returns to the main screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import net.selviren.client.SelvirenClient;

public final class SettingsScreen implements CommandListener {
	private Display display;
	private SelvirenClient client;
	private Command editCommand;
	private Command saveCommand;
	private Command cancelCommand;
	private List settingsList;
	private TextField usernameField;
	private TextField passwordField;
	private TextField hostField;
	private TextField portField;
	private TextField proxyUrlField;
	private TextField keepAliveField;
	private ChoiceGroup proxyChoice;
	private ChoiceGroup pollingChoice;
	private ChoiceGroup newAccountChoice;
	private ChoiceGroup autoConnectChoice;
	private ChoiceGroup xmppVersionChoice;
	private ChoiceGroup soundChoice;
	private ChoiceGroup httpChoice;
	private ChoiceGroup socketsChoice;
	private ChoiceGroup messagesChoice;
	private ChoiceGroup photoChoice;
	private ChoiceGroup locationChoice;
	public BoshSettings config;
	public AccountSettings account;
	private StringItem infoItem;
	/**
	 * 2 is the account form, 3 network, 4 misc and 5 debug; commandAction reads it to know which
	 * form the Save came from.
	 */
	private int screenState = 0;
	/**
	 * Set by load when it had to create fresh records.
	 */
	public boolean firstRun = false;

	/**
	 * Index 0 is "Yes", so every choice reads selected index 0 as true.
	 */
	private static final String[] YES_NO = { "Yes", "No" };

	public SettingsScreen(Display display, SelvirenClient client) {
		this.display = display;
		saveCommand = new Command("Save", Command.OK, 1);
		editCommand = new Command("edit", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.EXIT, 10);
		this.client = client;
		settingsList = new List("Choose One", List.IMPLICIT);
		settingsList.append("Network", null);
		settingsList.append("Misc", null);
		settingsList.append("Debug", null);
		// Choosing an entry fires editCommand; indices 0, 1 and 2 open the Network, Misc and Debug
		// forms.
		settingsList.setSelectCommand(editCommand);
		settingsList.addCommand(editCommand);
		settingsList.addCommand(cancelCommand);
		settingsList.setCommandListener(this);
	}

	public final void load() {
		try {
			// Opened with create true, so a missing store starts out empty.
			RecordStore configStore = RecordStore.openRecordStore("config", true);
			RecordStore accountStore = RecordStore.openRecordStore("account", true);
			int recordCount = configStore.getNumRecords();
			String version = null;
			if (recordCount > 0) {
				try {
					// Only the leading UTF string of record 1, the version, is read here.
					byte[] bs = configStore.getRecord(1);
					DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bs));
					version = dataInputStream.readUTF();
				} catch (Exception exception) {
					// an unreadable version record is treated as missing
				}
			}
			// Creation relies on the new config records getting ids 1, 2 and 3 in order, matching
			// the fixed ids read below, so stores with an unreadable version are started afresh.
			if (recordCount == 0 || version == null) {
				if (recordCount > 0) {
					// RecordStore.deleteRecordStore refuses a store that is still open, hence the
					// closes before deleting and reopening both.
					configStore.closeRecordStore();
					accountStore.closeRecordStore();
					RecordStore.deleteRecordStore("config");
					RecordStore.deleteRecordStore("account");
					configStore = RecordStore.openRecordStore("config", true);
					accountStore = RecordStore.openRecordStore("account", true);
				}
				// The account record is added first so that its id can be stored in config record
				// 3.
				int accountRecordId = createAccountRecord(accountStore);
				createRecords(configStore, accountRecordId);
				firstRun = true;
			} else {
				config = new BoshSettings();
				byte[] bs = configStore.getRecord(2);
				// config.load receives the stored version string along with the bytes of record 2.
				config.load(bs, version);
				bs = configStore.getRecord(3);
				int accountRecordId = new DataInputStream(new ByteArrayInputStream(bs)).readInt();
				account = new AccountSettings(accountRecordId);
				bs = accountStore.getRecord(accountRecordId);
				account.deserialize(bs);
				// Any stored version other than "1.9" is rewritten as "1.9", and both settings are
				// saved again in the current serialization.
				if (!version.equals("1.9")) {
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					DataOutputStream dataStream = new DataOutputStream(byteStream);
					dataStream.writeUTF("1.9");
					bs = byteStream.toByteArray();
					dataStream.close();
					configStore.setRecord(1, bs, 0, bs.length);
					saveConfig();
					saveAccount();
				}
				// setLogMask is called here only for existing records, not on the first-run path.
				SelvirenClient.setLogMask(config.logMask);
			}
			configStore.closeRecordStore();
			accountStore.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private int createAccountRecord(RecordStore store) throws Exception {
		account = new AccountSettings(1);
		byte[] bs = account.serialize();
		// The constructor's id of 1 is replaced by the id the store actually assigns.
		account.recordId = store.addRecord(bs, 0, bs.length);
		return account.recordId;
	}

	private void createRecords(RecordStore store, int accountRecordId) throws Exception {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		dataStream.writeUTF("1.9");
		byte[] bs = byteStream.toByteArray();
		dataStream.close();
		// Records are added in the order version, settings, account id, so an empty store gives
		// them ids 1, 2 and 3, the ids that load reads and saveConfig writes.
		store.addRecord(bs, 0, bs.length);
		String conCap;
		// The "Selviren-ConCap" application property picks the first settings. "soc", "proxy" and
		// "poll" differ only in the two boolean arguments (false/false, true/false, true/true); a
		// missing or other value uses the defaults.
		if ((conCap = SelvirenClient.getInstance().getAppProperty("Selviren-ConCap")) == null) {
			config = new BoshSettings();
		} else if ("soc".equals(conCap)) {
			config = new BoshSettings(false, "http://im.chat.example/httpBind/", false, 600);
		} else if ("proxy".equals(conCap)) {
			config = new BoshSettings(true, "http://im.chat.example/httpBind/", false, 600);
		} else if ("poll".equals(conCap)) {
			config = new BoshSettings(true, "http://im.chat.example/httpBind/", true, 600);
		} else
			config = new BoshSettings();
		bs = config.serialize();
		store.addRecord(bs, 0, bs.length);
		byteStream = new ByteArrayOutputStream();
		dataStream = new DataOutputStream(byteStream);
		dataStream.writeInt(accountRecordId);
		bs = byteStream.toByteArray();
		dataStream.close();
		store.addRecord(bs, 0, bs.length);
	}

	/**
	 * Rewrites only record 2; it returns false after printing if opening or writing fails.
	 */
	public final boolean saveConfig() {
		try {
			byte[] bs = config.serialize();
			RecordStore store = RecordStore.openRecordStore("config", true);
			store.setRecord(2, bs, 0, bs.length);
			store.closeRecordStore();
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}

	public final boolean saveAccount() {
		try {
			byte[] bs = account.serialize();
			RecordStore store = RecordStore.openRecordStore("account", true);
			// account.recordId must be the record id returned when the account record was added.
			store.setRecord(account.recordId, bs, 0, bs.length);
			store.closeRecordStore();
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}

	/**
	 * With intro true, an explanatory line precedes the fields.
	 */
	public final void showAccountForm(boolean intro) {
		if (intro) {
			infoItem = new StringItem("", "Enter you messenger username and password");
		}
		// Username and password are limited to 16 characters; the input-mode hint only sets the
		// starting keyboard mode.
		usernameField = new TextField("Username", account.username, 16, TextField.ANY);
		usernameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		passwordField = new TextField("Password (case sensitive)", account.password, 16, TextField.PASSWORD);
		passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		newAccountChoice = new ChoiceGroup("Is this a NEW account?", ChoiceGroup.EXCLUSIVE, YES_NO, null);

		// The Yes/No choice starts at the stored newAccount value.
		if (account.newAccount) {
			newAccountChoice.setSelectedIndex(0, true);
		} else {
			newAccountChoice.setSelectedIndex(1, true);
		}
		Form form = new Form("Account");
		if (intro) {
			form.append(infoItem);
		}
		form.append(usernameField);
		form.append(passwordField);
		form.append(newAccountChoice);
		screenState = 2;
		form.addCommand(saveCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public final void showNetworkForm() {
		hostField = new TextField("Hostname", account.host, 40, TextField.URL);
		// NUMERIC, limited to 5 characters, so the port is at most 99999 before
		// setPort checks it.
		portField = new TextField("Port", new Integer(account.port).toString(), 5, TextField.NUMERIC);
		// The heartbeat seconds have the same five-digit limit.
		keepAliveField = new TextField("Keep-Alive HeartBeat (secs)", new Integer(config.heartbeatInterval).toString(), 5, TextField.NUMERIC);
		proxyChoice = new ChoiceGroup("Use HTTP Proxy (JEP-0124)", ChoiceGroup.EXCLUSIVE, YES_NO, null);

		// The proxy and polling choices start at the current config values.
		if (config.proxy)
			proxyChoice.setSelectedIndex(0, true);
		else
			proxyChoice.setSelectedIndex(1, true);

		pollingChoice = new ChoiceGroup("Use HTTP Polling", ChoiceGroup.EXCLUSIVE, YES_NO, null);
		if (config.polling)
			pollingChoice.setSelectedIndex(0, true);
		else
			pollingChoice.setSelectedIndex(1, true);

		proxyUrlField = new TextField("Proxy URL", config.url, 40, TextField.URL);
		Form form = new Form("Network");
		form.append(hostField);
		form.append(portField);
		form.append(proxyChoice);
		form.append(pollingChoice);
		form.append(proxyUrlField);
		form.append(keepAliveField);
		screenState = 3;
		form.addCommand(saveCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public final void showMiscForm() {
		autoConnectChoice = new ChoiceGroup("Auto Connect", ChoiceGroup.EXCLUSIVE, YES_NO, null);

		if (config.autoConnect)
			autoConnectChoice.setSelectedIndex(0, true);
		else
			autoConnectChoice.setSelectedIndex(1, true);

		xmppVersionChoice = new ChoiceGroup("Use XMPP Version 1", ChoiceGroup.EXCLUSIVE, YES_NO, null);
		if (config.version10)
			xmppVersionChoice.setSelectedIndex(0, true);
		else
			xmppVersionChoice.setSelectedIndex(1, true);

		soundChoice = new ChoiceGroup("Sound effects", ChoiceGroup.EXCLUSIVE, YES_NO, null);
		if (config.soundEnabled)
			soundChoice.setSelectedIndex(0, true);
		else
			soundChoice.setSelectedIndex(1, true);

		Form form = new Form("Misc");
		form.append(autoConnectChoice);
		form.append(soundChoice);
		form.append(xmppVersionChoice);
		screenState = 4;
		form.addCommand(saveCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public final void showDebugForm() {
		// Each choice shows Yes when its bit is set: 1 Messages, 2 Http, 4 Sockets, 8 Photo, 16
		// Location; e.g. mask 5 shows Messages and Sockets as Yes.
		int mask = config.logMask;
		messagesChoice = new ChoiceGroup("Messages", ChoiceGroup.EXCLUSIVE, YES_NO, null);
		if ((mask & 1) > 0)
			messagesChoice.setSelectedIndex(0, true);
		else
			messagesChoice.setSelectedIndex(1, true);

		httpChoice = new ChoiceGroup("Http", ChoiceGroup.EXCLUSIVE, YES_NO, null);
		if ((mask & 2) > 0)
			httpChoice.setSelectedIndex(0, true);
		else
			httpChoice.setSelectedIndex(1, true);

		socketsChoice = new ChoiceGroup("Sockets", ChoiceGroup.EXCLUSIVE, YES_NO, null);
		if ((mask & 4) > 0)
			socketsChoice.setSelectedIndex(0, true);
		else
			socketsChoice.setSelectedIndex(1, true);

		photoChoice = new ChoiceGroup("Photo", ChoiceGroup.EXCLUSIVE, YES_NO, null);
		if ((mask & 8) > 0)
			photoChoice.setSelectedIndex(0, true);
		else
			photoChoice.setSelectedIndex(1, true);

		locationChoice = new ChoiceGroup("Location", ChoiceGroup.EXCLUSIVE, YES_NO, null);
		if ((mask & 16) > 0)
			locationChoice.setSelectedIndex(0, true);
		else
			locationChoice.setSelectedIndex(1, true);

		Form form = new Form("Debug");
		form.append(messagesChoice);
		form.append(httpChoice);
		form.append(socketsChoice);
		form.append(photoChoice);
		form.append(locationChoice);
		screenState = 5;
		form.addCommand(saveCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			String error = null;
			// Setters run in order, each only while no earlier one returned an error, so only the
			// first failing field's message is shown.
			if (screenState == 3) {
				error = null;
				if ((error = config.setHeartbeatInterval(keepAliveField.getString())) == null)
					error = config.setProxy(proxyChoice.getSelectedIndex() == 0);

				if (error == null)
					error = config.setPolling(pollingChoice.getSelectedIndex() == 0);

				if (error == null)
					error = config.setUrl(proxyUrlField.getString());

				if (error == null)
					error = account.setHost(hostField.getString());

				if (error == null)
					error = account.setPort(portField.getString());

				// The alert waits to be dismissed, and the return keeps the form on screen with
				// nothing written.
				if (error != null) {
					Alert alert = new Alert("Error", error, null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					SelvirenClient.getInstance().alerts.showAlert(alert);
					return;
				}
				// Both records are written because host and port belong to the account settings.
				saveConfig();
				saveAccount();
			} else if (screenState == 4) {
				error = null;
				if ((error = config.setSoundEnabled(soundChoice.getSelectedIndex() == 0)) == null)
					error = config.setAutoConnect(autoConnectChoice.getSelectedIndex() == 0);

				if (error == null)
					error = config.setVersion10(xmppVersionChoice.getSelectedIndex() == 0);

				if (error != null) {
					Alert alert = new Alert("Error", error, null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					SelvirenClient.getInstance().alerts.showAlert(alert);
					return;
				}
				saveConfig();
			} else if (screenState == 5) {
				error = null;
				// each enabled debug choice sets one bit of the log mask
				int mask = 0;
				if (messagesChoice.getSelectedIndex() == 0)
					mask = 1;

				if (httpChoice.getSelectedIndex() == 0)
					mask |= 2;

				if (socketsChoice.getSelectedIndex() == 0)
					mask |= 4;

				if (photoChoice.getSelectedIndex() == 0)
					mask |= 8;

				if (locationChoice.getSelectedIndex() == 0)
					mask |= 16;

				// E.g. Messages and Http set to Yes give 1 | 2 = 3; the mask is saved and applied
				// to the client at once.
				config.setLogMask(mask);
				saveConfig();
				SelvirenClient.setLogMask(config.logMask);
			} else {
				// A Save with no form state known here returns without leaving the current screen.
				if (screenState != 2)
					return;
				error = null;
				if ((error = account.setUsername(usernameField.getString())) == null)
					error = account.setPassword(passwordField.getString());

				if (error == null)
					error = account.setNewAccount(newAccountChoice.getSelectedIndex() == 0);

				if (error != null) {
					Alert alert = new Alert("Error", error, null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					SelvirenClient.getInstance().alerts.showAlert(alert);
					return;
				}
				saveAccount();
			}
		} else if (command == editCommand && screenState == 1) {
			switch (settingsList.getSelectedIndex()) {
				case 0:
					showNetworkForm();
					return;
				case 1:
					showMiscForm();
					return;
				case 2:
					showDebugForm();
					return;
				default:
					client.showMainScreen();
					return;
			}
		}
		// Reached after a successful Save, on Cancel, and for any other command, including edit
		// outside state 1.
		client.showMainScreen();
	}
}
