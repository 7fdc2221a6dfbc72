/*
 * Shows the account's contacts as a scrollable list: a header row, then one row per contact. Two
 * pop-up cascade menus go with it, one for the header (who's near, set location) and one for a
 * selected contact (profile, block or unblock). paint rebuilds the rows from the shared
 * RosterCache only when RosterItem.consumeDirty() returns true, keeps the previous selection, then
 * fits the soft commands to what is selected. While activeMenu is non-null a menu is open: keys go
 * to it first, and Select/Cancel replace Menu/Send IM until an item runs or the menu is backed out
 * of. runMenuAction turns the chosen item's action code into session requests through
 * SelvirenClient.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import net.selviren.client.SelvirenClient;

public final class BuddyInfoCanvas extends ImageCanvas {
	private Command sendCommand;
	private ScrollableList roster;
	private RosterCache contacts;
	private CascadeMenu nearbyMenu;
	private CascadeMenu profileMenu;
	/**
	 * Null when no menu is open; otherwise it is nearbyMenu or profileMenu, chosen in
	 * commandAction from what the list has selected.
	 */
	private CascadeMenu activeMenu = null;

	public BuddyInfoCanvas(ChatManager chatManager, String title, int kind, RosterCache cache) {
		super(chatManager, kind, title);
		contacts = cache;
		nearbyMenu = new CascadeMenu(0, 0, getWidth(), getHeight());
		// Off the default server, "Who's near" (10) and "Set location" (23) are present but
		// disabled. On it, "Set location" becomes the location submenu only when
		// chatManager.locationChat exists, and is otherwise left out.
		boolean connected = SelvirenClient.getInstance().isOnDefaultServer();
		nearbyMenu.addItem("Who's near", 10);
		if (!connected) {
			nearbyMenu.disableItem(10);
		}
		LocationSearchScreen locationChat;
		if (!connected) {
			nearbyMenu.addItem("Set location", 23);
			nearbyMenu.disableItem(23);
		} else if ((locationChat = chatManager.locationChat) != null) {
			nearbyMenu.addSubmenu("Set location", locationChat.locationMenu);
		}
		new Command("Ok", Command.OK, 10);
		new Command("Cancel", Command.CANCEL, 20);
		profileMenu = new CascadeMenu(0, 0, getWidth(), getHeight());
		profileMenu.addItem("Get profile", 14);
		profileMenu.addItem("Block", 18);
		sendCommand = new Command("Send IM", Command.CANCEL, 10);
		setCommandListener(this);
		// The list starts below the bar, so its height is the canvas height minus
		// ChatManager.barHeight().
		roster = new ScrollableList(0, ChatManager.barHeight(), getWidth(), getHeight() - ChatManager.barHeight());
		// Until paint rebuilds the rows after a dirty flag, this header shows no contact count.
		roster.addItem(new HeaderRow(new String[] { "Friends of " }, chatManager.account, new int[] { 4 }, 16), true);
	}

	/**
	 * On each animation tick only the open menu is repainted while one is showing, otherwise the
	 * roster rows.
	 */
	public final void onUpdate() {
		if(activeMenu != null) {
			activeMenu.repaintItems(this);
		} else {
			roster.repaintItems(this);
		}
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		roster.clearFixed();
		LocationSearchScreen locationChat = navigator.locationChat;
		String account = navigator.account;
		ListItem location;
		// With a selected location the header shows it after the account, e.g. account "user" and
		// location label "Oslo" give "user/Oslo".
		if (locationChat != null && (location = locationChat.selectedLocation) != null) {
			account = new StringBuffer(String.valueOf(account)).append("/").append(location.getLabel()).toString();
		}
		// The selection is read before clear() so each rebuilt row can be reselected by an exact
		// jid match; the header stays selected only if the old selection matched
		// navigator.jabberId.
		if (RosterItem.consumeDirty()) {
			BuddyItem selectedBuddy = roster.getSelectedBuddy();
			roster.clear();
			Vector contactList = contacts.items;
			boolean selected = (selectedBuddy != null && selectedBuddy.buddy.matchesExactly(navigator.jabberId));
			// The count is the vector size, so null entries, which both loops skip, are still
			// counted; e.g. 5 entries with 1 null give "(5) Friends of " over 4 contact rows.
			roster.addItem(new HeaderRow(new String[] { new StringBuffer("(").append(contactList.size()).append(") Friends of ").toString() }, account, new int[] { 4 }, 16), selected);
			// online contacts are listed first, offline ones after them
			Enumeration enumeration = contactList.elements();
			while (enumeration.hasMoreElements()) {
				RosterItem contact = (RosterItem) enumeration.nextElement();
				if (contact != null && contact.online) {
					boolean selectFlag = (selectedBuddy != null && selectedBuddy.buddy.matchesExactly(contact.jid));
					roster.addItem(new BuddyItem(contact.jid, contact.friend ? 1 : 0, contact.favourite, contact.online, contact.show, contact.inRoster, contact.city), selectFlag);
				}
			}
			enumeration = contactList.elements();
			while (enumeration.hasMoreElements()) {
				RosterItem contact = (RosterItem) enumeration.nextElement();
				if (contact != null && !contact.online) {
					boolean selectFlag = (selectedBuddy != null && selectedBuddy.buddy.matchesExactly(contact.jid));
					roster.addItem(new BuddyItem(contact.jid, contact.friend ? 1 : 0, contact.favourite, contact.online, contact.show, contact.inRoster, contact.city), selectFlag);
				}
			}
		}
		// Menu is added only while no menu is open, because an open menu shows Select and Cancel
		// instead; Send IM is offered only for a selected contact.
		if (roster.isHeaderSelected()) {
			if (activeMenu == null) {
				addCommand(menuCommand);
			}
			removeCommand(sendCommand);
		} else if (roster.isBuddySelected()) {
			if (activeMenu == null) {
				addCommand(menuCommand);
			}
			addCommand(sendCommand);
			// "Get profile" (14) is offered only for contacts on the default server, and the block
			// entry is swapped between 18 "Block" and 19 "Unblock" to match the client's current
			// block list.
			if (roster.getSelectedJid().isDefaultServer()) {
				profileMenu.enableItem(14);
			} else {
				profileMenu.disableItem(14);
			}
			if (SelvirenClient.getInstance().isBlocked(roster.getSelectedJid())) {
				profileMenu.setItem(18, 19, "Unblock");
			} else {
				profileMenu.setItem(19, 18, "Block");
			}
		} else {
			// With nothing selectable, any open menu is dropped along with its commands.
			activeMenu = null;
			removeCommand(menuCommand);
			removeCommand(selectCommand);
			removeCommand(cancelCommand);
		}
		// With a menu open, its result alone decides animation; while the result is true,
		// startUpdates keeps onUpdate ticking.
		boolean animate = roster.paintItems(graphics);
		if (activeMenu != null) {
			animate = activeMenu.paintMenu(graphics, 0);
		}
		if (animate) {
			startUpdates();
		} else {
			stopUpdates();
		}
	}

	public final void keyPressed(int keyCode) {
		if (activeMenu != null) {
			// digit keys go straight to the open menu
			if (keyCode != KEY_NUM1 && keyCode != KEY_NUM2 && keyCode != KEY_NUM3 && keyCode != KEY_NUM4 && keyCode != KEY_NUM5 && keyCode != KEY_NUM6 && keyCode != KEY_NUM7 && keyCode != KEY_NUM8 && keyCode != KEY_NUM9) {
				// For non-digit keys, FIRE selects, a key the menu handles triggers a repaint, and
				// LEFT acts as Cancel; anything else is ignored.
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
				// A digit the menu does not consume is taken as Select.
				commandAction(selectCommand, null);
			}
		} else if ((keyCode < 'a' || keyCode > 'z') && (keyCode < 'A' || keyCode > 'Z') && keyCode != 137) {
			if ((keyCode == KEY_NUM2 || getGameAction(keyCode) == UP)) {
				if (roster.moveSelection(2)) {
					repaint();
				}
			} else if ((keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN)) {
				if (roster.moveSelection(1)) {
					repaint();
				}
			} else if ((keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT)) {
				navigator.selectPrevious();
			} else if ((keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT)) {
				navigator.selectNext();
			} else if (keyCode == KEY_NUM1) {
				if (roster.moveSelection(3)) {
					repaint();
				}
			} else if (keyCode == KEY_NUM7) {
				if (roster.moveSelection(4)) {
					repaint();
				}
			} else if (keyCode == KEY_NUM3) {
				if (roster.moveSelection(5)) {
					repaint();
				}
			} else if (keyCode == KEY_NUM9) {
				if (roster.moveSelection(6)) {
					repaint();
				}
			} else if (keyCode == KEY_POUND) {
				repaint();
			} else
				getGameAction(keyCode);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {

		// Opens the chat for the selected contact and passes on its online flag; with no selected
		// jid nothing opens.
		if (command == sendCommand) {
			String jidString = roster.getSelectedJidString();
			BuddyItem selectedBuddy = roster.getSelectedBuddy();
			if (jidString != null) {
				ChatScreen chatScreen = navigator.openChat(jidString);
				chatScreen.setOnline(selectedBuddy.online);
			}
			return;
		} else if (command == menuCommand) {
			// The menu matches the selection, header or contact; with neither selected the command
			// does nothing.
			if (roster.isHeaderSelected()) {
				activeMenu = nearbyMenu;
			} else if (roster.isBuddySelected()) {
				activeMenu = profileMenu;
			} else
				return;
			removeCommand(sendCommand);
			removeCommand(menuCommand);
			addCommand(selectCommand);
			addCommand(cancelCommand);
		} else {
			// getActivatedItem returns null when the selection does not run an action, and then
			// only a repaint happens. Otherwise the menu collapses, and activeMenu is cleared only
			// after the action has run.
			if (command == selectCommand) {
				MenuAction selectedAction;
				if ((selectedAction = activeMenu.getActivatedItem()) != null) {
					activeMenu.collapse();
					addCommand(menuCommand);
					removeCommand(selectCommand);
					removeCommand(cancelCommand);
					runMenuAction(selectedAction);
					activeMenu = null;
				}
				navigator.repaintCurrent();
				return;
			}
			if (command == cancelCommand) {
				// When handleBack returns false the menu closes and Menu comes back in place of
				// Select and Cancel.
				if (!activeMenu.handleBack()) {
					activeMenu = null;
					addCommand(menuCommand);
					removeCommand(selectCommand);
					removeCommand(cancelCommand);
				}
			} else
				return;
		}
		navigator.repaintCurrent();
	}

	/**
	 * Any ChatException raised by a session request switches to the console chat instead of
	 * propagating.
	 */
	private void runMenuAction(MenuAction menuAction) {
		try {
			switch (menuAction.action) {
				case 14: {
					String jidString = roster.getSelectedJidString();
					if (jidString != null) {
						BaseCanvas chatScreen = navigator.openChat(jidString);
						// The profile is requested for the chat screen's jid, and that screen is
						// then shown.
						SelvirenClient.getInstance().requireSession().requestProfile(chatScreen.jid);
						navigator.switchTo(chatScreen);
					}
					break;
				}
				// Action 18 blocks and 19 unblocks the selected contact; each then swaps the menu
				// entry to the opposite action.
				case 18:
					SelvirenClient.getInstance().requireSession().blockContact(roster.getSelectedJid());
					profileMenu.setItem(18, 19, "Unblock");
					break;
				case 19:
					SelvirenClient.getInstance().requireSession().unblockContact(roster.getSelectedJid());
					profileMenu.setItem(19, 18, "Block");
					break;
				case 10:
					navigator.selectLocation();
					break;
				case 22: {
					LocationSearchScreen locationChat;
					if ((locationChat = navigator.locationChat) != null) {
						locationChat.showCityForm();
						break;
					}
					break;
				}
				case 23: {
					// The item data for action 23 must be a ContactItem; its key is the
					// location queried.
					ListItem location = (ContactItem) menuAction.data;
					Alert alert = new Alert("Location", "Transferring data and finding people nearby, please wait...", null, AlertType.INFO);
					alert.setTimeout(1000);
					// The one-second info alert is queued against this canvas before the query for
					// the location key is sent.
					SelvirenClient.getInstance().alerts.queueAlert(alert, this);
					SelvirenClient.getInstance().requireSession().queryLocation(location.key);
					register("loc");
					break;
				}
			}
		} catch (ChatException chatException) {
			navigator.switchTo(navigator.consoleChat);
		}
	}
}
