/*
 * Keeps the ordered list of open screens (console, chats, location search, contacts), draws them
 * as a tab bar, and tracks which one is selected. Screen changes go through a busy flag and a
 * pending-screen queue. Chats are created on demand and kept both in items and in chatsByName,
 * keyed by lowercase JID, so adding or removing a chat has to touch both. setContactsVisible adds
 * the location and contacts screens after going online. disconnect, shutdown and reset cut the
 * list back to the console alone.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.selviren.client.SelvirenClient;

public final class ChatManager
{
    /**
     * Tab icons are loaded once in the static block at the end of the class. Each pair has an On
     * image for the selected tab and an Off image for the others.
     */
    public static Image imIconOn;
    public static Image imIconOff;
    
    public static Image locIconOn;
    public static Image locIconOff;

    public static Image chatIconOn;
    public static Image chatIconOff;

    /**
     * ptIconOff, ptIconSel and ptIcon form the contacts button at the right end of the bar. ptIcon
     * is the image it alternates with while requests are pending.
     */
    public static Image ptIconOff;
    public static Image ptIconSel;
    public static Image ptIcon;

    public static Image consoleIconOff;
    public static Image consoleIconOn;

    /**
     * All three stay 0 until the static block measures the icons, and paintBar only clears the bar
     * while tabWidth is 0.
     */
    public static int tabWidth = 0;
    public static int tabHeight = 0;
    public static int ptIconWidth = 0;

    private boolean contactsShown = false;
    /**
     * Maps a lowercased JID string to its ChatScreen, so lookups with any letter case find the
     * same chat.
     */
    private Hashtable chatsByName;
    /**
     * Index into items of the shown tab; it can briefly be -1 during removeItem and reset.
     */
    private int selectedIndex;
    /**
     * Index of the first tab drawn; paintBar moves it so the selected tab stays visible.
     */
    private int scrollOffset = 0;
    /**
     * Tab order: the console is added first, and later screens are appended in the order they
     * open.
     */
    private Vector items;
    public ChatScreen consoleChat;
    
    public LocationSearchScreen locationChat;
    private BuddyInfoCanvas contactsChat;
    public Display display;
    /**
     * Screens passed to show while busy, shown first-in first-out by showPending.
     */
    private Vector pendingScreens;
    /**
     * While true, switchTo and showAlertOn do nothing, and show queues its screen instead.
     */
    public boolean busy;
    public boolean alertsMuted;
    public String account;
    public Jid jabberId;
    private SettingsScreen settings;
    public int blinkPhase = 0; // 0 or 1 depending which icon to show

    /**
     * Adds the 2-pixel strip that paintBar draws under the tabs.
     */
    public static int barHeight()
    {
      return tabHeight + 2;
    }
    
    public ChatManager(SettingsScreen settings, Display display)
    {
        this.display = display;
        this.settings = settings;
        account = settings.account.username;
        jabberId = new Jid(settings.account.username + "@" + settings.account.host);
        chatsByName = new Hashtable();
        items = new Vector();
        pendingScreens = new Vector();
        selectedIndex = 0;
        busy = false;

        // Init console
        try
        {
          consoleChat = new ChatScreen(this, "Console", "", 0, 10);
        }
        catch (ChatException ce)
        {
          
        }
        
        // Passing true selects the console, since addItem then selects the last item.
        addItem(consoleChat, true);
    }

    public final  void paintBar(Graphics g, int width)
    {
    	// clear the bar
      g.setColor(0x00ffffff);
      g.fillRect(0, 0, width, tabHeight);

      if (tabWidth > 0)
      {
        // Toggles on every bar repaint; active chats and the contacts icon alternate their images
        // on it to blink.
        blinkPhase = (blinkPhase + 1)%2;

        // Example: width 176, ptIconWidth 16 and tabWidth 20 give (176-16)/20 = 8 tabs, with the
        // space for the contacts icon kept free.
        int maxItems = (width - ptIconWidth) / tabWidth;

        // The first two clamps pull the window back so the selected tab isn't left of it. The
        // third pushes the window right so the selected tab is the last of maxItems tabs.
        if (scrollOffset >= items.size())
          scrollOffset = items.size()-1;
        if (selectedIndex < scrollOffset)
          scrollOffset = selectedIndex;
        if (selectedIndex - scrollOffset >= maxItems)
          scrollOffset = selectedIndex+1 - maxItems;

        int i = scrollOffset;
        int dx = 0;
        int shownItems = 0;

        // Read once per paint so the contacts icon blinks while any request waits for its answer.
        boolean waiting = BaseCanvas.hasPendingRequests();

        while (i < items.size() && shownItems < maxItems)
        {
          ++shownItems;
          
          BaseCanvas bc = (BaseCanvas)items.elementAt(i);
          if (bc != null)
          {
              Image img = null;
              if (i == selectedIndex)
              {
                  // Icons are chosen by kind. The console is built with kind 0, chats with 1, the
                  // location screen with 2 and contacts with 3.
                  switch (bc.kind)
                  {
                  case 0:
                      img = consoleIconOn;
                      break;
                  case 1:
                	  img = chatIconOn;
                      break;
                  case 2:
                      img = locIconOn;
                      break;
                  case 3:
                      img = imIconOn;
                      break;
                  }
              }
              else
              {
                  switch (bc.kind)
                  {
                  case 0:
                      img = consoleIconOff;
                      break;
                  case 1:
                      // display the active button differently on alternate repaints of this bar
                      if (bc.active)
                          img = (blinkPhase == 1) ? chatIconOn : chatIconOff;
                      else
                          img = chatIconOff;
                      break;
                  case 2:
                      img = locIconOff;
                      break;
                  case 3:
                	  img = imIconOff;
                      break;
                  }
              }
              if (img != null)
              {
            	  g.drawImage(img, dx, 0, Graphics.TOP | Graphics.LEFT);
                  // Each tab advances by its own image width, while maxItems assumed tabWidth for
                  // all of them.
                  dx += img.getWidth();
              }
           }
          ++i;
        }

        Image img;
        
        // The contacts button shows its selected or off image. While requests are waiting, it
        // alternates that image with ptIcon.
        if (contactsShown)
        {
            if (waiting)
                img = (blinkPhase == 1) ? ptIcon : ptIconSel;
            else
                img = ptIconSel;
        }
        else
        {
            if (waiting)
                img = (blinkPhase == 1) ? ptIcon : ptIconOff;
            else
                img = ptIconOff;
                
        }
        g.drawImage(img, width - ptIconWidth, 0, Graphics.TOP | Graphics.LEFT);

        dx = 0;
        // The strip gives each item an equal share, floor(width/size). With width 176 and 3 items
        // that is 58 pixels each, leaving 2 pixels unfilled.
        float x = 1.0F/items.size();
        int dxc = (int)Math.floor(width*x);	
        
        for (i = 0; i < items.size(); )
        {
          // The selected item's share gets color code 4. Unselected active chats alternate between
          // grey and code 5 with blinkPhase; all others are grey.
          if (i != selectedIndex)
          {
            BaseCanvas bc = (BaseCanvas)items.elementAt(i);
            if ((bc.kind == 1) && bc.active)
            {
              if (blinkPhase == 0)
                g.setColor(220, 220, 220);
              else
                g.setColor(MessageList.colorForCode(5));
            }
            else
              g.setColor(220, 220, 220);
          }
          else
             g.setColor(MessageList.colorForCode(4));

          g.fillRect(dx, tabHeight, dxc, 2);
          dx += dxc;
          ++i;
        }
      }
    }

    /**
     * Only a chat that is already open receives the update, and it is repainted if it is on
     * screen. Without an open chat, a sound is played only when the contact changed, has a show
     * value and is online.
     */
    public final void deliverPresence(RosterItem contact, boolean changed)
    {
        ChatScreen cs = (ChatScreen)chatsByName.get(contact.jid.getBareJid().toLowerCase());
        if (cs != null)
        {
            cs.onContactUpdated(contact);
            if (getCurrent() == cs)
                repaintCurrent();
        }
        else if (changed && contact.show != null)
        {
          System.out.println("alert ok");
            if (contact.online)
            {
              System.out.println("play");
              SoundPlayer.getInstance().play("/online");
            }
        }
    }

    public final ChatScreen openChat(String j)
    {
        String cns = j.toLowerCase();
        if (cns.indexOf("@") == -1)
          cns = cns + "@" + "im.chat.example";

        // New chats get a thread id hashed from the peer, our bare JID and the current time, so
        // thread ids differ between openings.
        return getOrCreateChat(cns, Sha1.sha1(cns + jabberId.getBareJid() + (new Date()).getTime()), true);
    }

    public final boolean hasChat(Jid j)
    {
      return chatsByName.containsKey(j.getBareJid().toLowerCase());
    }

    /**
     * An existing chat keeps its thread id, so threadId is used only for a new chat. A new chat is
     * added and selected whatever select says. If building it throws ChatException, the console is
     * shown and null is returned.
     */
    public final ChatScreen getOrCreateChat(String j, String threadId, boolean select)
    {
        ChatScreen result = null;
        String cns = j.toLowerCase();
        
        result = (ChatScreen)chatsByName.get(cns);
        if (result == null)
        {
            try
            {
                result = new ChatScreen(this, cns, threadId, 1, 10);
                chatsByName.put(cns.toLowerCase(), result);
                addItem(result, true);
            }
            catch (ChatException x)
            {
                switchTo(consoleChat);
            }
        }
        else
        {
            // With select false, a background chat is activated and the current screen's
            // startRepaint is called, so the tab bar can blink it. Nothing happens if the chat is
            // already current.
            BaseCanvas bc = (BaseCanvas)items.elementAt(selectedIndex);
            if (select)
               switchTo(result);
            else if (result != items.elementAt(selectedIndex))
            {
                result.activate();
                bc.startRepaint();
            }
        }
        return result;
    }

    /**
     * Finds the item by reference. If the item isn't in items, selectedIndex is left unchanged.
     */
    private void selectItem(BaseCanvas sb)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            Object o = items.elementAt(i);
            if (o != sb)
                continue;

            selectedIndex = i;
            return;
        }
    }

    /**
     * Returns null when the index is past the end, for example after items shrink.
     */
    public final BaseCanvas getCurrent()
    {
      if (selectedIndex >= items.size())
        return null;
      return (BaseCanvas)items.elementAt(selectedIndex);
    }

    public final void selectNext()
    {
        selectIndex(selectedIndex + 1);
    }

    public final void selectPrevious()
    {
        selectIndex(selectedIndex - 1);
    }

    /**
     * Wraps around: one past the end goes to 0, and -1 goes to the last item, which is how addItem
     * and removeItem select the newest or last tab. selectedIndex is assigned after switchTo, so
     * it changes even when busy makes switchTo do nothing.
     */
    private void selectIndex(int i)
    {
        if (i >= items.size())
            i = 0;
        else if (i < 0)
            i = items.size() - 1;

        if (i != selectedIndex)
        {
            BaseCanvas sb = (BaseCanvas)items.elementAt(i);
            switchTo(sb);
            selectedIndex = i;
        }
        
        // Call the garbage collector
        System.gc();
    }
  
    private synchronized void addItem(BaseCanvas sb, boolean select)
    {
        items.addElement(sb);
        if (select)
            selectIndex(-1);
    }

    /**
     * The first call shows d and sets busy, and calls made while busy are queued. The caller must
     * then call showPending to show the next screen or to clear busy. Returns false when d was
     * only queued.
     */
    public final synchronized boolean show(Displayable d)
    {
        if (!busy)
        {
            busy = true;
            if (SelvirenClient.getInstance().paused)
              showNewMessageAlert(d);
            else
              SelvirenClient.getInstance().alerts.showScreen(d);
            return true;
        }

        pendingScreens.addElement(d);
        return false;
    }

    /**
     * Shows the oldest queued screen directly through display.setCurrent, leaving busy set. busy
     * is cleared only once the queue is empty.
     */
    public final synchronized void showPending()
    {
        if (pendingScreens.size() > 0)
        {
            Displayable d = (Displayable)pendingScreens.elementAt(0);
            pendingScreens.removeElementAt(0);
            display.setCurrent(d);
        }
        else
            busy = false;
    }

    /**
     * While the client is paused, it resumes and queues a 2-second alarm alert that leads to d
     * instead of showing d directly.
     */
    private static void showNewMessageAlert(Displayable d)
    {
        SelvirenClient.getInstance().resume();
        Alert a = new Alert("Wakeup", "New Chatline Message!", null, AlertType.ALARM);
        a.setTimeout(2000); // ms
        SelvirenClient.getInstance().alerts.queueAlert(a, d);        
    }
    
    public final synchronized void showAlertOn(Displayable parent, Alert a)
    {
      if (!busy)
        SelvirenClient.getInstance().alerts.queueAlert(a, parent);        
    }

    /**
     * When not busy, a BaseCanvas target is selected in the tab list and deactivated, which ends
     * its blinking in paintBar, before it is shown.
     */
    public final synchronized void switchTo(Displayable d)
    {
        if (!busy)
        {
            if (d instanceof BaseCanvas)
            {
                BaseCanvas sb = (BaseCanvas)d;
                selectItem(sb);
                sb.deactivate();
            }
            if (SelvirenClient.getInstance().paused)
              showNewMessageAlert(d);
            else
              SelvirenClient.getInstance().alerts.showScreen(d);
        }
    }

    /**
     * Chats are also dropped from chatsByName by display name. Setting -1 and then selecting -1
     * always moves to the last remaining tab, because -1 is never equal to the wrapped index.
     */
    public final synchronized void removeItem(BaseCanvas sb)
    {
        if (sb.kind == 1)
            chatsByName.remove(sb.getDisplayName());
        items.removeElement(sb);
        selectedIndex = -1;
        selectIndex(-1);
    }

    public final void repaintCurrent()
    {
        if (selectedIndex >= 0)
        {
            BaseCanvas sb = (BaseCanvas)items.elementAt(selectedIndex);
            sb.repaint();
        }
    }

    private void reset()
    {
        // Only acts after setContactsVisible(true). Clearing the index first makes addItem's
        // selectIndex(-1) land on index 0 and switch to the console.
        if (contactsShown)
        {
            // Remove all items except for the console
            contactsShown = false;
            items.removeAllElements();
            chatsByName.clear();

            selectedIndex = -1;
            addItem(consoleChat, true);
            
            System.gc(); // hope to free some resources

            switchTo(consoleChat);
        }
    }
    
    public final synchronized void disconnect()
    {
        // Let console know we are offline
        consoleChat.setOnlineMode(false);
        
        // If contacts are shown, reset() and remove all chats.
        if (contactsShown)
            reset();
    }

    public final synchronized void shutdown()
    {
        SelvirenClient.getInstance().disconnect();
        reset();
    }

    /**
     * Only going offline has an effect. Every item except the location and contacts screens, the
     * console included, is treated as a ChatScreen and given its offline menu. The location screen
     * is then removed.
     */
    public final synchronized void updateChatsState(boolean online)
    {
        if (!online)
        {
          int n = items.size(), k = -1;
          for (int i = 0; i < n; ++i)
          {
            BaseCanvas bc = ((BaseCanvas)items.elementAt(i));
            if (bc == locationChat)
              k = i;
            else if (bc != contactsChat)
              ((ChatScreen)bc).setMenuForPresence(online);
          }
          if (k != -1)
          {
            // Keeps the same tab selected when an earlier one is removed. For example, with items
            // [console, location, contacts, chat] and chat selected at 3, the location at 1 is
            // removed and the index becomes 2. If the location itself was selected, the console at
            // 0 takes over.
            if (selectedIndex == k)
              selectedIndex = 0;
            else if (selectedIndex > k)
              --selectedIndex;
            items.removeElementAt(k);
            locationChat = null;
          }
        }
    }

    /**
     * Selects the first LocationSearchScreen found; with none in items, nothing changes.
     */
    public final void selectLocation()
    {
      for (int i = 0; i < items.size(); ++i)
      {
        if (items.elementAt(i) instanceof LocationSearchScreen)
        {
            selectIndex(i);
            return;
        }
      }
    }

    /**
     * Hiding doesn't remove any screens here; it only switches the console to offline mode.
     * Showing again adds new location and contacts screens.
     */
    public final void setContactsVisible(boolean visible)
    {
        if (visible)
        {
            contactsShown = true;
            // The location screen is only added on the default server and is then selected; the
            // contacts screen is always added.
            if (SelvirenClient.getInstance().isOnDefaultServer())
            {
              locationChat = new LocationSearchScreen(this, "Location", 2);
              addItem(locationChat, false);
            }
            
            contactsChat = new BuddyInfoCanvas(this, "Contacts", 3, settings.account.roster);
            addItem(contactsChat, false);

            if (SelvirenClient.getInstance().isOnDefaultServer())
            {
              selectLocation();
            }
        }
      
        consoleChat.setOnlineMode(visible);
    }

    static
    {
          try
          {
              imIconOff = Image.createImage("/im_im0.png");
              imIconOn = Image.createImage("/im_im1.png");
              // loaded only; these images are not kept
              Image.createImage("/im_hans0.png");
              Image.createImage("/im_hans1.png");
              locIconOff = Image.createImage("/im_loc0.png");
              locIconOn = Image.createImage("/im_loc1.png");
              chatIconOff = Image.createImage("/im_chat0.png");
              chatIconOn = Image.createImage("/im_chat1.png");
              ptIconOff = Image.createImage("/im_ptoff.png");
              ptIcon = Image.createImage("/im_pt.png");
              ptIconSel = Image.createImage("/im_ptsel.png");
              consoleIconOff = Image.createImage("/consoleOff.png");
              consoleIconOn = Image.createImage("/consoleOn.png");
          }
          catch (IOException iox)
          {
          }
          // Every tab is laid out at the size of the im off icon, and the contacts button reserves
          // the width of ptIcon.
          tabWidth = imIconOff.getWidth();
          tabHeight = imIconOff.getHeight();
          ptIconWidth = ptIcon.getWidth();
    }
}
