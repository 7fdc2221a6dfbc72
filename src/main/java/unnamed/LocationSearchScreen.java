package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import net.selviren.client.SelvirenClient;

/**
 * "Who's near" tab listing the people found at the chosen location, with a menu to enter a new
 * location or pick an earlier one.
 */
public final class LocationSearchScreen extends ImageCanvas {
	public ListItem selectedLocation = null;
	public CascadeMenu locationMenu;
	private Command sendCommand;
	private Command okCommand;
	private Command dialogCancelCommand;
	private ScrollableList people;
	private CascadeMenu activeMenu = null;
	// Set from the service's version reply: the city form then asks for a postcode.
	private boolean usePostcode = false;
	private Form cityForm;
	private TextField cityField;
	private TextField regionField;
	private TextField countryField;
	private TextField postcodeField;
	private List matchList;
	private Vector matches;

	public LocationSearchScreen(ChatManager chatManager, String title, int kind) {
		super(chatManager, kind, title);
		locationMenu = new CascadeMenu(0, 0, getWidth(), getHeight());
		// Action 22 opens the city form and 23 queries a stored location. commandAction matches
		// these codes.
		locationMenu.addItem("New location...", 22);
		sendCommand = new Command("Send IM", Command.CANCEL, 10);
		okCommand = new Command("Ok", Command.OK, 10);
		dialogCancelCommand = new Command("Cancel", Command.CANCEL, 20);
		setCommandListener(this);
		people = new ScrollableList(0, ChatManager.barHeight(), getWidth(), getHeight() - ChatManager.barHeight());
		// This header row stays until the first search result replaces the whole list.
		people.addItem(new HeaderRow(new String[] { "Who's near " }, "no location set", new int[] { 4 }, 16), true);
	}

	public final void setUsePostcode(boolean ukMobile) {
		usePostcode = ukMobile;
	}

	/**
	 * Fills the location menu with "New location..." and one item per earlier location, the
	 * location item as its data.
	 */
	public final void setHistory(Vector locations) {
		// clear also drops "New location...", so it is added back first to keep it the top item.
		locationMenu.clear();
		locationMenu.addItem("New location...", 22);
		for (int i = 0; i < locations.size(); i++) {
			ListItem location = (ListItem) locations.elementAt(i);
			// The location is passed along as the item's data, and commandAction hands it to
			// findPeople.
			locationMenu.addItem(location.getLabel(), 23, location);
		}
	}

	/**
	 * Asks for the city, region and country, or only the postcode for a UK mobile.
	 */
	public final void showCityForm() {
		cityForm = new Form("Location");
		if (usePostcode) {
			postcodeField = new TextField("Postcode", "", 10, TextField.ANY);
			cityForm.append(postcodeField);
		} else {
			// A null postcodeField marks city mode. commandAction uses it to choose which query Ok
			// sends.
			postcodeField = null;
			cityField = new TextField("City", "", 40, TextField.ANY);
			regionField = new TextField("Region", "", 40, TextField.ANY);
			countryField = new TextField("Country", "", 40, TextField.ANY);
			cityForm.append(cityField);
			cityForm.append(regionField);
			cityForm.append(countryField);
		}
		cityForm.addCommand(okCommand);
		cityForm.addCommand(dialogCancelCommand);
		cityForm.setCommandListener(this);
		navigator.show(cityForm);
	}

	/**
	 * The places matching the city form: one is queried at once, several are offered in a list.
	 */
	public final void onLocationsFound(Vector locations) {
		// Every reply (locations, people or a bad postcode) undoes the "loc" registration made
		// when the query was sent.
		BaseCanvas.unregister("loc");
		if (locations.size() == 0) {
			Alert alert = new Alert("Location", "No matching location found, please try again.", null, AlertType.INFO);
			alert.setTimeout(2000);
			SelvirenClient.getInstance().alerts.queueAlert(alert, this);
		} else if (locations.size() == 1) {
			findPeople((ListItem) locations.elementAt(0));
		} else {
			// Kept so that Ok can map the list's selected index back to a location. The list is
			// filled in the same order.
			matches = locations;
			matchList = new List("Choose location", List.IMPLICIT);
			for (int i = 0; i < locations.size(); i++) {
				matchList.append(((ListItem) locations.elementAt(i)).getDetail(), null);
			}
			// Choosing an entry arrives in commandAction as Ok, with matchList as the displayable.
			matchList.setSelectCommand(okCommand);
			matchList.addCommand(dialogCancelCommand);
			matchList.setCommandListener(this);
			navigator.show(matchList);
		}
	}

	/**
	 * Lists the people at the selected location under a header row and shows this screen.
	 */
	public final void onPeopleFound(Vector found) {
		BaseCanvas.unregister("loc");
		// The place is empty when nothing has been selected yet.
		String place = (selectedLocation != null) ? selectedLocation.getDetail() : "";
		people.clear();
		// For example, 3 people give "(3) near " followed by the place.
		people.addItem(new HeaderRow(new String[] { new StringBuffer("(").append(found.size()).append(") near ").toString() }, place, new int[] { 4 }, 16), true);
		for (int i = 0; i < found.size(); i++) {
			// found must hold BuddyItems only. Any other element throws here.
			people.addItem((BuddyItem) found.elementAt(i), false);
		}
		navigator.switchTo(this);
		repaint();
	}

	/**
	 * Called on the service's badPostcode error: tells the user and stops waiting.
	 */
	public final void onBadPostcode() {
		BaseCanvas.unregister("loc");
		Alert alert = new Alert("Location", "Postcode not recognised, please try again.", null, AlertType.INFO);
		alert.setTimeout(2000);
		SelvirenClient.getInstance().alerts.queueAlert(alert, this);
	}

	/**
	 * Makes the location the selected one and asks the service who is near it.
	 */
	private void findPeople(ListItem location) {
		try {
			// Set before the query so that onPeopleFound can label the header with this location.
			selectedLocation = location;
			Alert alert = new Alert("Location", "Transferring data and finding people nearby, please wait...", null, AlertType.INFO);
			alert.setTimeout(1000);
			SelvirenClient.getInstance().alerts.queueAlert(alert, this);
			// The alert is queued before requireSession. Without a session it still shows, and the
			// user is then sent to the console chat.
			SelvirenClient.getInstance().requireSession().queryLocation(location.key);
			// Registered only after the query has gone out. An exception skips the registration.
			register("loc");
		} catch (ChatException chatException) {
			navigator.switchTo(navigator.consoleChat);
		}
	}

	public final void onUpdate() {
		// While the menu is open only the menu is redrawn, otherwise only the list.
		if (activeMenu != null) {
			activeMenu.repaintItems(this);
		} else {
			people.repaintItems(this);
		}
	}

	/**
	 * Syncs the soft commands with what is selected and decides whether animation updates keep
	 * running.
	 */
	public final void paint(Graphics graphics) {
		super.paint(graphics);
		people.clearFixed();
		if (activeMenu == null) {
			// The commands are resynced on every paint. This restores Menu after the menu closes,
			// and shows Send IM only while a person is selected.
			addCommand(menuCommand);
			if (people.isBuddySelected()) {
				addCommand(sendCommand);
			} else {
				removeCommand(sendCommand);
			}
		}
		boolean animate = people.paintItems(graphics);
		if (activeMenu != null) {
			// While the menu is open, its result alone decides whether updates keep running.
			animate = activeMenu.paintMenu(graphics, 0);
		}
		if (animate) {
			startUpdates();
		} else {
			stopUpdates();
		}
	}

	/**
	 * While the menu is open, keys go to the menu as in BuddyInfoCanvas. Otherwise the keypad
	 * digits move the selection or switch screens.
	 */
	public final void keyPressed(int keyCode) {
		if (activeMenu != null) {
			// digit keys go straight to the open menu
			if (keyCode != KEY_NUM1 && keyCode != KEY_NUM2 && keyCode != KEY_NUM3 && keyCode != KEY_NUM4 && keyCode != KEY_NUM5 && keyCode != KEY_NUM6 && keyCode != KEY_NUM7 && keyCode != KEY_NUM8 && keyCode != KEY_NUM9) {
				// FIRE selects. Other keys go to the menu, and LEFT cancels only when the menu did
				// not use the key.
				if (getGameAction(keyCode) == FIRE) {
					commandAction(selectCommand, null);
				} else if (activeMenu.handleKey(keyCode)) {
					navigator.repaintCurrent();
				} else if (getGameAction(keyCode) == LEFT) {
					commandAction(cancelCommand, null);
				}
			} else if (activeMenu.handleKey(keyCode)) {
				navigator.repaintCurrent();
			} else {
				// A digit the menu does not use activates the current item.
				commandAction(selectCommand, null);
			}
		} else if ((keyCode < 'a' || keyCode > 'z') && (keyCode < 'A' || keyCode > 'Z') && keyCode != 137) {
			if ((keyCode == KEY_NUM2 || getGameAction(keyCode) == UP)) {
				// The screen repaints only when moveSelection reports true.
				if (people.moveSelection(2)) {
					repaint();
				}
			} else if ((keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN)) {
				if (people.moveSelection(1)) {
					repaint();
				}
			} else if ((keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT)) {
				navigator.selectPrevious();
			} else if ((keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT)) {
				navigator.selectNext();
			} else if (keyCode == KEY_NUM1) {
				if (people.moveSelection(3)) {
					repaint();
				}
			} else if (keyCode == KEY_NUM7) {
				if (people.moveSelection(4)) {
					repaint();
				}
			} else if (keyCode == KEY_POUND) {
				repaint();
			} else if (getGameAction(keyCode) == FIRE && people.isBuddySelected()) {
				commandAction(sendCommand, null);
			}
		}
	}

	/**
	 * Send IM opens a chat with the selected person, Menu opens the location menu, Select or
	 * Cancel close it. Ok and Cancel of the city form and of the match list come here too.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		try {
			if (command == okCommand) {
				// Ok and Cancel of both dialogs return to this screen before anything else.
				navigator.showPending();
				navigator.switchTo(this);
				// The match list is recognised by its displayable. Any other Ok comes from the
				// city form.
				if (displayable == matchList) {
					findPeople((ListItem) matches.elementAt(matchList.getSelectedIndex()));
				} else if (postcodeField != null) {
					SelvirenClient.getInstance().requireSession().queryPostcode(postcodeField.getString());
					register("loc");
				} else {
					SelvirenClient.getInstance().requireSession().setLocation(cityField.getString(), regionField.getString(), countryField.getString());
					register("loc");
				}
				return;
			} else if (command == dialogCancelCommand) {
				navigator.showPending();
				navigator.switchTo(this);
				return;
			}
		} catch (ChatException chatException) {
			navigator.switchTo(navigator.consoleChat);
			return;
		}
		if (command == sendCommand) {
			String jidString = people.getSelectedJidString();
			BuddyItem selectedBuddy = people.getSelectedBuddy();
			// With nothing selected, Send IM does nothing.
			if (jidString != null) {
				ChatScreen chatScreen = navigator.openChat(jidString);
				chatScreen.setOnline(selectedBuddy.online);
			}
			return;
		} else if (command == menuCommand) {
			activeMenu = locationMenu;
			removeCommand(sendCommand);
			removeCommand(menuCommand);
			addCommand(selectCommand);
			addCommand(cancelCommand);
		} else if (command == selectCommand) {
			MenuAction selectedAction;
			// When no action is activated, the menu stays open and is only repainted.
			if ((selectedAction = activeMenu.getActivatedItem()) != null) {
				// The menu is closed before the action runs, because showCityForm shows another
				// screen.
				activeMenu.collapse();
				activeMenu = null;
				removeCommand(selectCommand);
				removeCommand(cancelCommand);
				if (selectedAction.action == 22) {
					showCityForm();
				} else if (selectedAction.action == 23) {
					findPeople((ListItem) selectedAction.data);
				}
			}
		} else if (command == cancelCommand) {
			// When handleBack does not use the key, the menu closes. Menu and Send IM come back at
			// the next paint.
			if (!activeMenu.handleBack()) {
				activeMenu = null;
				removeCommand(selectCommand);
				removeCommand(cancelCommand);
			}
		} else {
			// Other commands return without a repaint.
			return;
		}
		navigator.repaintCurrent();
	}
}
