/*
 * Keeps a table of gateway networks keyed by id and shows each as an item in a shared static
 * service menu. Presence, subscription and registration results for a known id update that
 * network's active and registered flags, enable or disable its menu item and raise alerts.
 * showNetworks builds a form with one choice group per network, and commandAction reads those
 * groups back to register, edit or unregister each one. getInstance returns null until init has
 * run.
 */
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

public final class ImNetworkManager implements CommandListener {

	private XmppSession session;

	private Hashtable networks;

	private ChatManager navigator;

	private static final String[] yesNoOptions = { "Yes", "No" };

	private static final String[] activeOptions = { "", "Edit", "Unregister" };

	private Command saveCommand;

	private Command cancelCommand;

	private static ImNetworkManager instance;

	/**
	 * Shared across instances. The static block seeds two fixed items with actions 25 and 26, and
	 * the constructor clears the menu and re-adds them, so items added for networks under an
	 * earlier instance are dropped.
	 */
	private static CascadeMenu serviceMenu = new CascadeMenu(0, 0, 1000,
			1000);

	// Counted from 1: ChatScreen takes actions above 1000 for a network.
	private int nextIndex = 1;
	static {
		serviceMenu.addItem("selviren", 25);
		serviceMenu.addItem("jabber", 26);
	}

	public static void init(XmppSession session, ChatManager navigator) {
		instance = new ImNetworkManager(session, navigator);
	}

	/**
	 * Matches only on the start of the peer id against a fixed list of prefixes; a listed name
	 * appearing later in the id does not count.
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

	private ImNetworkManager(XmppSession session, ChatManager navigator) {
		networks = new Hashtable();
		this.navigator = navigator;
		this.session = session;
		// Passes the session to RegistrationForm through a static field, so the most recent init
		// decides which session it uses.
		RegistrationForm.session = session;
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.EXIT, 10);
		serviceMenu.clear();
		serviceMenu.addItem("selviren", 25);
		serviceMenu.addItem("jabber", 26);
	}

	public static CascadeMenu getServiceMenu() {
		return serviceMenu;
	}

	/**
	 * Each network gets an action of 1000 plus its index in order of addition, and it starts disabled
	 * until presence shows it active.
	 */
	public final void addNetwork(String id, String name) {
		LoginStep network = new LoginStep(id, name, 1000 + nextIndex);
		networks.put(id, network);
		serviceMenu.addItem(name, network.action, id);
		serviceMenu.disableItem(network.action);
		nextIndex++;
	}

	public final void onMessage(Message message) {
		// Only messages whose full JID equals a known network id are shown; anything else is
		// ignored. The alert stays until dismissed.
		if (networks.containsKey(message.from.getFullJid())) {
			LoginStep network = (LoginStep) networks.get(message.from
					.getFullJid());
			Alert alert = new Alert("IM", new StringBuffer().append(
					network.name).append(":").append(message.body).toString(),
					null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			navigator.showAlertOn(null, alert);
		}
	}

	public final void setPresence(String from, String value) {

		if (networks.containsKey(from)) {
			LoginStep network = (LoginStep) networks.get(from);
			// Any presence value other than unavailable counts as active and also requests the
			// gateway for the network's jid.
			if ("unavailable".equals(value)) {
				network.active = false;
			} else {
				network.active = true;
				session.requestGateway(network.jid);
			}
			if (network.active) {
				serviceMenu.enableItem(network.action);
			} else {
				serviceMenu.disableItem(network.action);
			}
			String text = network.active ? new StringBuffer().append(
					network.name).append(" is active").toString()
					: new StringBuffer().append(network.name).append(
							" is not available").toString();
			Alert alert = new Alert("IM", text, null, AlertType.INFO);
			alert.setTimeout(1000);
			navigator.showAlertOn(null, alert);
		}
	}

	public final void setSubscription(String from, String value) {

		if (networks.containsKey(from)) {
			LoginStep network = (LoginStep) networks.get(from);
			// Only both and remove change state; any other subscription value leaves both flags as
			// they were.
			if ("both".equals(value)) {
				network.registered = true;
			} else if ("remove".equals(value)) {
				network.active = false;
				network.registered = false;
			}
		}
	}

	/**
	 * The result codes from network.handleResult are handled as follows: 3 enables the item, 4 means already
	 * registered, 5 means an error, and 7 means unregistered. Other codes are ignored.
	 */
	public final void onRegisterResult(String from, String id,
			String type, XmlParser parser)
			throws IOException, XmppException {
		if (networks.containsKey(from)) {
			LoginStep network = (LoginStep) networks.get(from);
			switch (network.handleResult(id, type, parser)) {
			case 3:
				serviceMenu.enableItem(network.action);
				break;
			case 5:
				Alert alert = new Alert("IM", new StringBuffer().append(
						"There was a problem registering with ").append(
						network.name).toString(), null, AlertType.INFO);
				alert.setTimeout(2000);
				SelvirenClient.getInstance().alerts.showAlert(alert);
				break;
			case 4:
				Alert registeredAlert = new Alert("IM", new StringBuffer().append(
						"Already registered to ").append(network.name)
						.toString(), null, AlertType.INFO);
				registeredAlert.setTimeout(2000);
				SelvirenClient.getInstance().alerts.showAlert(registeredAlert);
				break;
			case 7:
				serviceMenu.disableItem(network.action);
				Alert unregisteredAlert = new Alert("IM", new StringBuffer().append(
						"Unregistered from ").append(network.name).toString(),
						null, AlertType.INFO);
				unregisteredAlert.setTimeout(2000);
				SelvirenClient.getInstance().alerts.showAlert(unregisteredAlert);
				break;
			}
		}
	}

	public final void setDescription(String imNetId, String description) {

		// Unknown ids are ignored here. getDescription and getAddressLabel below dereference the
		// lookup directly, so their key must be a known id.
		LoginStep network = (LoginStep) networks.get(imNetId);
		if (network != null)
			network.description = description;
	}

	public final String getDescription(Object key) {
		LoginStep network = (LoginStep) networks.get(key);
		return network.description;
	}

	public final String getAddressLabel(Object key) {
		LoginStep network = (LoginStep) networks.get(key);
		// For example, a jid of gw gives the label @gw.
		return new StringBuffer().append("@").append(network.jid).toString();
	}

	public final void showNetworks() {
		Form form = new Form("IM Networks");
		Enumeration keys = networks.keys();
		while (keys.hasMoreElements()) {
			LoginStep network = (LoginStep) networks.get(keys.nextElement());
			String name = network.name;
			// Only registered networks get an active or inactive suffix; unregistered ones show
			// their bare name.
			if (network.registered) {
				if (network.active) {
					name = new StringBuffer().append(name).append(" (active)")
							.toString();
				} else {
					name = new StringBuffer().append(name).append(" (inactive)")
							.toString();
				}
			}
			// Registered networks offer a blank entry, Edit and Unregister, with the blank
			// preselected so that saving changes nothing by default. Unregistered ones offer Yes
			// and No, with No preselected.
			ChoiceGroup choice = network.registered ? new ChoiceGroup(name,
					ChoiceGroup.EXCLUSIVE, activeOptions, null) : new ChoiceGroup(
					name, ChoiceGroup.EXCLUSIVE, yesNoOptions, null);
			if (network.registered) {
				choice.setSelectedIndex(0, true);
			} else {
				choice.setSelectedIndex(1, true);
			}
			form.append(choice);
			// The group is stored on the network so that commandAction can read the choice made.
			network.choices = choice;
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
				LoginStep network = (LoginStep) networks.get(keys
						.nextElement());
				// Index 0 means Yes for an unregistered network but the blank entry for a
				// registered one, so the registered flag decides how each index is read. Edit
				// reuses register, and a registered network left on the blank entry is untouched.
				if (network.choices.getSelectedIndex() == 0 && !network.registered) {
					network.register(navigator.display);
				} else if (network.registered) {
					if (network.choices.getSelectedIndex() == 1) {
						// do edit
						network.register(navigator.display);
					} else if (network.choices.getSelectedIndex() == 2) {
						// do remove
						network.unregister();
					}
				}
			}
		}
		// Save and Cancel both end by returning to the main screen.
		SelvirenClient.getInstance().showMainScreen();
	}
}
