package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import net.selviren.client.SelvirenClient;

/**
 * Singleton that tracks transport gateways by id, keeps their items enabled or disabled in the
 * shared service menu, and shows the register/unregister form. init must be called before
 * getInstance returns non-null.
 */
public final class ImNetworkManager implements CommandListener {

	private XmppSession roster;

	private Hashtable networks;

	private ChatManager navigator;

	private static final String[] yesNoOptions = { "Yes", "No" };

	private static final String[] activeOptions = { "", "Edit", "Unregister" };

	private Command saveCommand;

	private Command cancelCommand;

	private static ImNetworkManager instance;

	/**
	 * Shared menu of services. The constructor rebuilds the two fixed entries, so entries from an
	 * earlier instance are dropped on init.
	 */
	private static CascadeMenu serviceRegistry = new CascadeMenu(0, 0, 1000,
			1000);

	// Counted from 1: ChatScreen takes actions above 1000 for a network.
	private int nextIndex = 1;
	static {
		serviceRegistry.addItem("selviren", 25);
		serviceRegistry.addItem("jabber", 26);
	}

	public static void init(XmppSession roster, ChatManager navigator) {
		instance = new ImNetworkManager(roster, navigator);
	}

	/**
	 * Matches on the id prefix only.
	 */
	public static boolean isKnownNetwork(String peerId) {
		if (peerId.startsWith("yahoo.") || peerId.startsWith("msn.")
				|| peerId.startsWith("aol.") || peerId.startsWith("icq.")
				|| peerId.startsWith("aim.") || peerId.startsWith("irc."))
			return true;
		return false;
	}

	public static ImNetworkManager getInstance() {
		return instance;
	}

	private ImNetworkManager(XmppSession connection, ChatManager navigator) {
		networks = new Hashtable();
		this.navigator = navigator;
		roster = connection;
		RegistrationForm.session = roster;
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.EXIT, 10);
		serviceRegistry.clear();
		serviceRegistry.addItem("selviren", 25);
		serviceRegistry.addItem("jabber", 26);
	}

	public static CascadeMenu getServiceRegistry() {
		return serviceRegistry;
	}

	/**
	 * Each network gets a kind of 1000 plus its index in order of addition, and it starts disabled
	 * until presence shows it active.
	 */
	public final void addNetwork(String id, String name) {
		LoginStep step = new LoginStep(id, name, 1000 + nextIndex);
		networks.put(id, step);
		serviceRegistry.addItem(name, step.kind, id);
		serviceRegistry.disableItem(step.kind);
		nextIndex++;
	}

	public final void onMessage(Message message) {
		if (networks.containsKey(message.to.getFullJid())) {
			LoginStep step = (LoginStep) networks.get(message.to
					.getFullJid());
			Alert test = new Alert("IM", new StringBuffer().append(
					step.value).append(":").append(message.id).toString(),
					null, AlertType.INFO);
			test.setTimeout(-2);
			navigator.showAlertOn(null, test);
		}
	}

	/**
	 * Any presence other than "unavailable" marks the gateway active and enables its item;
	 * "unavailable" disables it.
	 */
	public final void setPresence(String from, String value) {

		if (networks.containsKey(from)) {
			LoginStep step = (LoginStep) networks.get(from);
			if ("unavailable".equals(value)) {
				step.cancelled = false;
			} else {
				step.cancelled = true;
				roster.requestGateway(step.key);
			}
			if (step.cancelled) {
				serviceRegistry.enableItem(step.kind);
			} else {
				serviceRegistry.disableItem(step.kind);
			}
			String text = step.cancelled ? new StringBuffer().append(
					step.value).append(" is active").toString()
					: new StringBuffer().append(step.value).append(
							" is not available").toString();
			Alert test = new Alert("IM", text, null, AlertType.INFO);
			test.setTimeout(1000);
			navigator.showAlertOn(null, test);
		}
	}

	/**
	 * "both" marks the network as registered; "remove" clears both registered and active. Other
	 * values leave the flags unchanged.
	 */
	public final void setSubscription(String from, String value) {

		if (networks.containsKey(from)) {
			LoginStep step = (LoginStep) networks.get(from);
			if ("both".equals(value)) {
				step.waiting = true;
			} else if ("remove".equals(value)) {
				step.cancelled = false;
				step.waiting = false;
			}
		}
	}

	/**
	 * The result codes from step.run are handled as follows: 3 enables the item, 4 means already
	 * registered, 5 means an error, and 7 means unregistered. Other codes are ignored.
	 */
	public final void register(String network, String username,
			String password, XmlParser callback)
			throws IOException, XmppException {
		if (networks.containsKey(network)) {
			LoginStep step = (LoginStep) networks.get(network);
			switch (step.run(username, password, callback)) {
			case 3:
				serviceRegistry.enableItem(step.kind);
				break;
			case 5:
				Alert test = new Alert("IM", new StringBuffer().append(
						"There was a problem registering with ").append(
						step.value).toString(), null, AlertType.INFO);
				test.setTimeout(2000);
				SelvirenClient.getInstance().alerts.showAlert(test);
				break;
			case 4:
				Alert test1 = new Alert("IM", new StringBuffer().append(
						"Already registered to ").append(step.value)
						.toString(), null, AlertType.INFO);
				test1.setTimeout(2000);
				SelvirenClient.getInstance().alerts.showAlert(test1);
				break;
			case 7:
				serviceRegistry.disableItem(step.kind);
				Alert test2 = new Alert("IM", new StringBuffer().append(
						"Unregistered from ").append(step.value).toString(),
						null, AlertType.INFO);
				test2.setTimeout(2000);
				SelvirenClient.getInstance().alerts.showAlert(test2);
				break;
			}
		}
	}

	public final void setStatusText(String imNetId, String status) {

		LoginStep step = (LoginStep) networks.get(imNetId);
		if (step != null)
			step.input = status;
	}

	/**
	 * Expects key to be a known network; an unknown key causes a NullPointerException.
	 */
	public final String getStatus(Object key) {
		LoginStep step = (LoginStep) networks.get(key);
		return step.input;
	}

	public final String getAddressLabel(Object key) {
		LoginStep step = (LoginStep) networks.get(key);
		return new StringBuffer().append("@").append(step.key).toString();
	}

	public final void showNetworks() {
		Form form = new Form("IM Networks");
		Enumeration keys = networks.keys();
		while (keys.hasMoreElements()) {
			LoginStep step = (LoginStep) networks.get(keys.nextElement());
			String name = step.value;
			if (step.waiting) {
				if (step.cancelled) {
					name = new StringBuffer().append(name).append(" (active)")
							.toString();
				} else {
					name = new StringBuffer().append(name).append(" (inactive)")
							.toString();
				}
			}
			// Registered networks get the choices none/Edit/Unregister, starting on none.
			// Unregistered networks get Yes/No, starting on No, so that saving without changes
			// does nothing.
			ChoiceGroup register = step.waiting ? new ChoiceGroup(name,
					ChoiceGroup.EXCLUSIVE, activeOptions, null) : new ChoiceGroup(
					name, ChoiceGroup.EXCLUSIVE, yesNoOptions, null);
			if (step.waiting) {
				register.setSelectedIndex(0, true);
			} else {
				register.setSelectedIndex(1, true);
			}
			form.append(register);
			// The group is stored on the step so that commandAction can read the choice made.
			step.choices = register;
		}
		form.addCommand(saveCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		navigator.display.setCurrent(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			Enumeration keys = networks.keys();
			while (keys.hasMoreElements()) {
				LoginStep step = (LoginStep) networks.get(keys
						.nextElement());
				// Index 0 means "Yes" for an unregistered network. For a registered one, index 0
				// is the blank option and nothing is done.
				if (step.choices.getSelectedIndex() == 0 && !step.waiting) {
					step.startWithDisplay(navigator.display);
				} else if (step.waiting) {
					if (step.choices.getSelectedIndex() == 1) {
						// do edit
						step.startWithDisplay(navigator.display);
					} else if (step.choices.getSelectedIndex() == 2) {
						// do remove
						step.start();
					}
				}
			}
		}
		// Cancel also ends up here, so both commands return to the main screen.
		SelvirenClient.getInstance().showMainScreen();
	}
}
