package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.selviren.client.SelvirenClient;

/**
 * A chat screen. It shows either the transcript of a chat with one contact
 * or, for the console screen (kind 0), the main application menu. It also
 * handles the dialog forms opened from its menus.
 */
public final class ChatScreen extends BaseCanvas implements HttpCallback {

    //forms
    private TextBox messageBox;
    private Form usernameForm;
    private Form subscriptionForm;
    private Form validateForm;
    private Form inviteEmailForm;
    private Form invitePhoneForm;
    private ChoiceGroup presenceChoice;
    private TextField usernameField;
    private TextField codeField;
    private TextField emailField;
    private TextField phoneField;
    private Command okCommand;
    private Command dialogCancelCommand; //used only in dialogs
    private Command sendCommand;

    //chat commands
    private Command sendImCommand;
    
    //list data
    private MessageList messageList;

    //instance state
    private String threadId;
    private int pendingAction = -1;

    //photo info for displaying
    private String photoUrl = null;
    private boolean female;
    private String age = null;
    private String city;
    private boolean locationHidden;

    /**
     * True if the chat partner is online, false if they are offline
     */
    private boolean online = false;

    //presence data
    public int presenceState;
    public boolean pendingSubscription = false;
    
    //network whose address suffix is appended to the username entered
    //in the username form, null for selviren and jabber names
    private Object imNetwork;
    
    //menu structures
    private CascadeMenu mainMenu;
    private CascadeMenu activeMenu = null;
    private CascadeMenu inviteMenu;

    /**
     * Construct a chat screen
     * 
     * @param navigator the chat manager that displays this screen
     * @param title the name of the chat partner
     * @param threadId the thread id of the chat
     * @param kind the type of screen, 0 for the console screen
     * @param use unused
     * @throws ChatException fatal error condition
     */
    public ChatScreen(ChatManager navigator, String title, String threadId,
        int kind, int use) throws ChatException {
        
        super(navigator, kind, title);

        this.threadId = threadId;
        this.navigator = navigator;

        //if its a user screen
        if (kind != 0) {

            //create the message list object
            messageList = new MessageList(0, ChatManager.barHeight(), getWidth(),
                getHeight() - ChatManager.barHeight(), true);
            
            String header = navigator.account;        

            //if we have a selected location, add it to the label
            LocationSearchScreen location;
            ListItem item;
            // The location suffix is added only when a location chat exists and has a selected
            // item. For example an account "bob" with location "Soho" gives "bob/Soho".
            if ( (location = navigator.locationChat) != null &&
                (item = location.selectedLocation) != null) {
                
                header += "/" + item.getLabel();
            }

            //add the initial user labels to the contact area
            boolean blocked = SelvirenClient.getInstance().isBlocked(jid);
            messageList.addPending(new HeaderRow(
                new String[] {header, " and "}, title,
                    new int[] {4, 0},
                    blocked ? 19 : 5));
            messageList.addPending(new SeparatorItem(0xdcdcdc));

            //if we are connected to the default server, ask it for the
            //contact's location
            if (SelvirenClient.getInstance().isOnDefaultServer() && jid.isDefaultServer()) {
                SelvirenClient.getInstance().requireSession().requestUserDetails(jid);
            }
            
            //find connection status
            boolean connected = SelvirenClient.getInstance().isOnDefaultServer();
            
            //allocate and init menu structure
            mainMenu = new CascadeMenu(0, 0, getWidth(), getHeight());
            mainMenu.addItem("Send IM", 13);
            if (connected && jid.isDefaultServer()) {
                mainMenu.addItem("Get profile", 14);
                // locationHidden is still false while the constructor runs, so the menu starts
                // with "Hide my location".
                if (locationHidden) {
                    mainMenu.addItem("Unhide my location", 16);
                } else {
                    mainMenu.addItem("Hide my location", 15);                
                }
                mainMenu.addItem("Get photo", 17);
                // photoUrl is always null here, so the photo item starts disabled until setPhoto
                // enables it.
                if (photoUrl == null) {
                    mainMenu.disableItem(17);
                }
            }
            if (SelvirenClient.getInstance().isBlocked(jid)) {
                mainMenu.addItem("Unblock", 19);
            } else {
                mainMenu.addItem("Block", 18);
            }
            mainMenu.addItem("Presence", 20);
            mainMenu.addItem("Close chat", 21);

            // The CANCEL type places "Send IM..." on a softkey; it is not a cancel action.
            sendImCommand = new Command("Send IM...", Command.CANCEL, 10);
        } else {

            //create the message list object
            messageList = new MessageList(0, ChatManager.barHeight(), getWidth(),
                getHeight() - ChatManager.barHeight(), true);
            
            mainMenu = new CascadeMenu(0, 0, getWidth(), getHeight());
            mainMenu.addSubmenu("Send IM", ImNetworkManager.getServiceMenu());
            // The registry submenu is the console's "Send IM" entry, usable online and offline.
            mainMenu.enableSubmenu(ImNetworkManager.getServiceMenu());
            mainMenu.addItem("Who's near", 10);
            //disabled until we go online
            mainMenu.disableItem(10);
            
            //add invite submenu
            inviteMenu = new CascadeMenu(0, 0, getWidth(), getHeight());
            inviteMenu.addItem("Send IM invite...", 28);
            inviteMenu.disableItem(28);
            inviteMenu.addItem("Send email invite...", 29);
            inviteMenu.disableItem(29);
            mainMenu.addSubmenu("Invite", inviteMenu);
            
            //disable invite until the phone is validated
            mainMenu.disableSubmenu(inviteMenu);
            
            mainMenu.addItem("External IM", 11);
            //disabled until we go online
            mainMenu.disableItem(11);

            mainMenu.addItem("Go online", 1);
            
            //create settings submenu
            CascadeMenu settingsMenu = new CascadeMenu(0, 0,
                getWidth(), getHeight());
            settingsMenu.addItem("Account", 4);
            settingsMenu.addItem("Network", 7);
            settingsMenu.addItem("Misc", 8);
            settingsMenu.addItem("Debug", 9);
            settingsMenu.addItem("Test connection", 6);
            mainMenu.addSubmenu("Settings", settingsMenu);

            //add the exit item
            mainMenu.addItem("Exit selviren", 5);
        }

        //create the meta-control commands used for most of the dialogs
        okCommand = new Command("Ok", Command.OK, 10);
        // These commands are shared by every dialog form. commandAction tells the forms apart by
        // pendingAction.
        dialogCancelCommand = new Command("Cancel", Command.CANCEL, 20);

        //create the commands
        sendCommand = new Command("Send", Command.OK, 10);

        //add the main commands
        addBaseCommands();
        // The screen listens to its own commands. The dialog forms set the same listener.
        this.setCommandListener(this);
    }
    
    /**
     * Update the Main Menu to enable invite items when a validated
     * phone is received, or offer phone validation.
     */
    public final void updateMainMenu(boolean validated, boolean sms) {
        
        //if validated, enable the send buttons
        if (validated) {
            inviteMenu.enableItem(28);
            inviteMenu.enableItem(29);
            mainMenu.enableSubmenu(inviteMenu);

        } else if (sms) {
            // The validate item goes at the top of the menu. It is removed again on success and
            // whenever the console goes offline.
            mainMenu.addItem(0, "Validate phone...", 27);
            //make the color red
            mainMenu.setItemColor(27, 0xB22222);
        }
    }    
    
    /**
     * Display a form where the user can type in the validation code
     * from the SMS we sent to them.
     */
    private void showValidateForm() {
        validateForm = new Form("validate");
        validateForm.append("Enter the validation code from the SMS we sent you");
        codeField = new TextField("Code", "", 10, TextField.ANY);
        codeField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        validateForm.append(codeField);
        validateForm.addCommand(okCommand);
        validateForm.addCommand(dialogCancelCommand);
        validateForm.setCommandListener(this);
        // Action 5 tells the ok handler to send codeField as the validation code.
        pendingAction = 5;
        navigator.show(validateForm);        
    }
    
    /**
     * Called when a phone validation attempt has either succeeded or
     * failed. If it has succeeded, remove the menu item and enable the
     * invite menu. Else display failed message.
     */
    final public void onValidationResult(boolean passed) {
        
        Alert alert;
        if (passed) {
            //if we got a successful validate, enable the invite send buttons
            inviteMenu.enableItem(28);
            inviteMenu.enableItem(29);
            mainMenu.enableSubmenu(inviteMenu);
            // Removing the validate item after success stops the user from validating twice.
            mainMenu.removeItem(27);
            
            //display success alert
            alert = new Alert("Validate",
                "Your phone has been validated! You can now invite friends",
                null, AlertType.INFO);
            alert.setTimeout(2000);
            SelvirenClient.getInstance().alerts.queueAlert(alert, this);
            
        } else {
        
            //display failed alert
            alert = new Alert("Validate",
                "Validation failed. Please try again.", null, AlertType.INFO);
            alert.setTimeout(2000);
            SelvirenClient.getInstance().alerts.queueAlert(alert, this);
        }
    }
    
    /**
     * Display a form where the user can type an email address to invite
     */
    private void showInviteEmailForm() {
        inviteEmailForm = new Form("invite");
        emailField = new TextField("Email", "", 60,
            TextField.EMAILADDR);
        emailField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        inviteEmailForm.append(emailField);
        inviteEmailForm.append(
            "Enter an email address and we will send a selviren invitation" +
                " from you to this address");
        inviteEmailForm.addCommand(sendCommand);
        inviteEmailForm.addCommand(dialogCancelCommand);
        inviteEmailForm.setCommandListener(this);
        // Actions 6 and 7 are handled by the send command, not ok.
        pendingAction = 6;
        navigator.show(inviteEmailForm);
    }
    
    /**
     * Display a form where the user can type a phone number to invite
     */
    private void showInvitePhoneForm() {
        invitePhoneForm = new Form("invite");
        phoneField = new TextField("Phone", "", 60, TextField.PHONENUMBER);
        phoneField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        invitePhoneForm.append(phoneField);
        invitePhoneForm.append(
            "Enter an international phone number and we will send an" +
                " invite from you with the IM download link to this number. You will NOT be charged.");
        invitePhoneForm.addCommand(sendCommand);
        invitePhoneForm.addCommand(dialogCancelCommand);
        invitePhoneForm.setCommandListener(this);
        pendingAction = 7;
        navigator.show(invitePhoneForm);
    }
    
    /**
     * The user has tried to send an invite. We have their result
     * code. Display it.
     */
    final public void onInviteResult(String code) {
        try {
            // A code that is not a number shows nothing at all.
            int result = Integer.parseInt(code);
            String message = null;
            //parse the result code
            switch (result) {
            
                case 0:
                    message = "Your invite has been sent";
                    break;
                    
                case 1021100:
                    message = "Invite failed: Please validate your phone first";
                    break;
                    
                case 1021101:
                    message = "Invite failed: invalid phone number";
                    break;

                case 1021102:
                    message = "Invite failed: You have too many pending invites";
                    break;                    

                case 1021104:
                    message = "Invite failed: invalid email address";
                    break;
                    
                case 1021105:
                    message = "Invite failed: you have too many pending email invites";
                    break;
                
                case 1021106:
                    message = "Invite failed: You have already sent an invite to this person";
                    break;
                    
                case 1021107:
                    message = "Invite failed: Someone else has invited this person already. New invite not sent";
                    break;
                case 1021108:
                    message = "Invite success: this person is already a member of selviren, so you have been made friends";
                    break;
                case 1021109:
                    message = "Invite failed: can't invite yourself!";
                    break;
                case 1021110:
                    message = "Invite failed: this person is already a selviren member but they have blocked you";
                    break;
                    
                // Unknown numeric codes still report a failure.
                default:
                    message = "Invite failed";
                    break;   
            }
            
            //display the alert
            Alert alert = new Alert("Invite", message, null, AlertType.INFO);
            alert.setTimeout(2000);
            SelvirenClient.getInstance().alerts.queueAlert(alert, this);
            
        } catch (NumberFormatException e) {

            //ignore result codes that are not numbers
        }
    }
    
    /**
     * Display a message telling whether the chat partner is online
     */
    private void notifyPresenceChanged() {
        
        //display presence message in user message area
        if (online) {
            addLocalMessage(title + " is now online!");
        } else {
            addLocalMessage(title + " offline, they will get messages" +
                " next time they log on");
        }
    }
    
    /**
     * Set the online status of the chat partner
     */
    public final void setOnline(boolean online) {
        this.online = online;
        notifyPresenceChanged();
        // This redraws the header with the stored values, since the online state may change how
        // the contact is shown.
        updateContact(female, age, city, locationHidden);
    }

    /**
     * Update online status of this chat
     */
    public final void onContactUpdated(RosterItem contact) {

        //update our state
        if (online != contact.online) {
            online = contact.online;

            // notify user about new status by displaying on screen
            notifyPresenceChanged();
        }
        updateContact(female, age, city, locationHidden);
    }

    /**
     * Update the top row of the contact with the values passed in. If
     * age is null, only the contact's name is shown
     */
    public final void updateContact(boolean female, String age,
        String city, boolean locationHidden) {
        
        //set up the menu item text
        this.locationHidden = locationHidden;
        if (locationHidden) {
            // setItem swaps one action code for the other. Only the item now holding the old code
            // changes, so calling it twice is harmless.
            mainMenu.setItem(15, 16, "Unhide my location");
        } else {
            mainMenu.setItem(16, 15, "Hide my location");                
        }

        boolean blocked = SelvirenClient.getInstance().isBlocked(jid);
        // Pending header rows are replaced, not appended to, so repeated updates keep a single
        // header.
        messageList.clearPending();
        String header = navigator.account;
        // The saved contact fields change only when an age arrives. A null age keeps the last
        // values, so a later refresh reuses them.
        if (age != null) {
            
            //save the data
            this.female = female;
            this.age = age;
            this.city = city;

            //if we have a selected location, add it to the label
            LocationSearchScreen location;
            ListItem item;
            if ( (location = navigator.locationChat) != null &&
                (item = location.selectedLocation) != null) {
                
                //write the text of this item
                header += "/" + item.getLabel();
            }
            
            //add a new first row to the list
            messageList.addPending(new HeaderRow(
                new String[] {header, " and "}, buildContactTitle(city),
                    new int[] {4, 0},
                    blocked ? 19 : 5));
            messageList.addPending(new SeparatorItem(0xdcdcdc));
            // Only the age branch repaints. The other branch waits for the next paint.
            navigator.repaintCurrent();
            
        } else {
            //dont add age
            messageList.addPending(new HeaderRow(
                new String[] {header, " and "}, title,
                    new int[] {4, 0},
                    blocked ? 19 : 5));
            messageList.addPending(new SeparatorItem(0xdcdcdc));
        }
    }

    private String buildContactTitle(String city) {
        String title;
        if (jid.isDefaultServer()) {
            // Contacts on the default server show their node; others show the full JID.
            title = jid.node;            
        } else {
            title = jid.getFullJid();
        }
        title += "/"; 
        title += female ? "f" : "m"; 
        title += "/";
        title += age;

        if (city != null) {
            title += "/";
            title += city;
        }
        
        //add the custom status message
        RosterItem item;
        if ( (item = SelvirenClient.getInstance().settings.account.
            roster.get(jid)) != null) {
            
            String show = item.show;
            String status = item.status;
            
            //append the show and the status text in brackets
            if (show != null && !"".equals(show)) {
                title += "(" + show;
                if (status != null && !"".equals(status)) {
                    title += "-" + status;
                }
                title += ")";
            }
        }
        return title;
    }
   
    /**
     * Load presence state for this contact
     */
    private void loadPresence() {
        
        //set default
        RosterItem item;
        
        int subscription = 0;
        if ( (item = SelvirenClient.getInstance().settings.account.
            roster.get(jid)) != null) {
            
            subscription = item.subscription;
        }
        // A missing roster entry or a negative subscription counts as state 0 (none).
        presenceState = subscription < 0 ? 0 : subscription;
        // pending is read only when a roster entry exists; a missing entry counts as not pending.
        pendingSubscription = item != null && item.pending;
    }
    
    /**
     * Ask someone for presence, display current state
     */
    private void showSubscriptionForm() {
       
        loadPresence();
        subscriptionForm = new Form("Subscription");

        //append choices to request presence state
        presenceChoice = new ChoiceGroup("", Choice.EXCLUSIVE);

        switch (presenceState) {
            case 0:
                //if pending subscription
                if (pendingSubscription) {
                    subscriptionForm.append(
                        "You asked " + jid.node
                            + " to allow presence alerts and"
                            + " we are waiting for their answer");
                } else {
                    //no subscription yet
                    subscriptionForm.append(
                        "Presence alerts display you an alert box when " +
                            jid.node +
                            " comes online.");
                    presenceChoice.append("Switch on presence alerts", null);
                }
                break;

            case 1:

                //we see them, they dont see us
                subscriptionForm.append(
                    "Presence alerts on for " + jid.node +
                        " but they are not informed of your presence");
                presenceChoice.append("Switch off presence alerts", null);
                break;

            case 2:

                //they see us, we dont see them
                subscriptionForm.append(
                    "No presence alerts for " + jid.node +
                        " but they are informed of your presence");
                presenceChoice.append("Switch off presence alerts", null);
                presenceChoice.append("Switch on presence alerts", null);
                break;

            case 3:                
                subscriptionForm.append(
                    "Presence alerts display you an alert box when " +
                        jid.node +
                        " comes online.");
                presenceChoice.append("Switch off presence alerts", null);
                break;

            default:
                break;
        }
        
        subscriptionForm.append(presenceChoice);
        
        //add ok command
        if (!pendingSubscription) {
            subscriptionForm.addCommand(okCommand);
        }
        
        //add cancel command
        subscriptionForm.addCommand(dialogCancelCommand);
        subscriptionForm.setCommandListener(this);
        
        //add to dialog stack
        pendingAction = 3;
        navigator.show(subscriptionForm);
    }

    /**
     * Show the form asking whether to accept a presence request
     */
    public final void showSubscriptionRequest() {
        Form confirmForm = new Form("Presence Request");
        confirmForm.append(new StringItem(null, "Allow "
            + title +
            " to subscribe to your presence?\n"
            + " They will be told when you come online or change presence."));
        confirmForm.addCommand(okCommand);
        confirmForm.addCommand(dialogCancelCommand);
        confirmForm.setCommandListener(this);
        // Action 2 marks the presence request. Ok accepts it and cancel rejects it.
        pendingAction = 2;
        navigator.show(confirmForm);
    }

    /**
     * Save the photo url if returned correctly from the server
     */
    public final void setPhoto(String url) {
        
        //if we got back a url, not the string NOIMAGE, enable photo request
        if (!url.equals("NOIMAGE")) {
            photoUrl = url;
            mainMenu.enableItem(17);
        }
    }

    /**
     * Set profile text returned by server
     */
    public final void showProfile(String text) {
        
        //stop listening for the profile
        BaseCanvas.unregister("profile");
        addRemoteMessage(text);
    }
    
    /**
     * Cancel dialog 
     */
    private void returnToList() {
        navigator.switchTo(this);
    }

    /**
     * Disable menu items when the user is offline to the selviren server.
     * For a chat, disable photo, profile and location, since only selviren
     * users have these
     */
    public final void setMenuForPresence(boolean online) {
        
        if (!online) {
            
            if (kind != 0) {
                //if offline, disable view contact photo
                mainMenu.disableItem(17);                

                //disable view contact profile
                mainMenu.disableItem(14);

                //disable hide and unhide location items
                mainMenu.disableItem(15);                
                mainMenu.disableItem(16);
            } else {

                //console menu: disable some internal menu items
                mainMenu.disableItem(10);
                mainMenu.disableItem(11);

                mainMenu.disableSubmenu(inviteMenu);
              
                //remove validate
                mainMenu.removeItem(27);
            }
        }
    }

    public final void setOnlineMode(boolean isOnline) {

        if (isOnline) {
            //set up menus for online state
            onlineMode = true;
            mainMenu.setItem(1, 2, "Go offline");
            mainMenu.enableItem(10);

            mainMenu.enableItem(11);

            // The Send IM submenu stays usable online, with the networks found.
            mainMenu.enableSubmenu(ImNetworkManager.getServiceMenu());

            //disable test connection
            mainMenu.disableItem(6);
            
        } else {
            //set up menus for offline state
            onlineMode = false;
            mainMenu.setItem(2, 1, "Go online");
            mainMenu.disableItem(10);

            mainMenu.disableItem(11);
            mainMenu.disableSubmenu(inviteMenu);
            
            //enable test connection
            mainMenu.enableItem(6);
            
            //remove validate
            mainMenu.removeItem(27);
            
            mainMenu.enableSubmenu(ImNetworkManager.getServiceMenu());
        }
    }
    
    /**
     * Add just the main commands to the screen, the send im command
     * and menu command
     */
    private void addBaseCommands() {
    
        //if a chat add send im
        if (kind != 0) {
            addCommand(sendImCommand);
        }
        addCommand(menuCommand);
    }

    /**
     * Add a local message to this list
     */
    public final void addLocalMessage(String text) {
        messageList.addItem(new ChatMessage(text, true));
        navigator.repaintCurrent();
    }

    /**
     * Add a server response message to this list
     */
    public final void addRemoteMessage(String text) {
        messageList.addItem(new ChatMessage(text, false));
        navigator.repaintCurrent();
    }
    
    /**
     * Add a message we sent to the list
     */
    private void addSentMessage(String text) {

        messageList.addItem(new ChatMessage(navigator.account, text));
        navigator.repaintCurrent();
    }

    /**
     * Add a new message from the chat partner to the list and play a
     * sound to let the user know
     */
    public final void addNewMessage(String text) {
        
        SoundPlayer.getInstance().play("/newmsg");        
        messageList.addItem(new ChatMessage(title, text));
        navigator.repaintCurrent();
    }

    /**
     * add a delayed message to the list, tagged with its time stamp
     */
    public final void addMessage(String body, String stamp) {

        messageList.addItem(new ChatMessage(title, body, stamp));
        navigator.repaintCurrent();
    }

    /**
     * Repaint the animating parts of the screen: the menu if it is shown,
     * else the message list
     */
    public final void onUpdate() {

        //menu shown
        if (activeMenu != null) {
            // While the menu is open, only its items are repainted and the list waits.
            activeMenu.repaintItems(this);
            return;
        }
                
        //update the row because there is an animating item on screen
        messageList.repaintRegion(this);
    }
    
    /**
     * Callback from HttpRequest. Error getting image
     */
    public final void onError(String text) {
        
        addLocalMessage("Problem loading image:" + text);
        BaseCanvas.unregister("photo");
    }
    
    /**
     * Callback from HttpRequest. Create the image from image bytes
     */
    public final void onData(byte[] data) {
        
        try {
            SelvirenClient.getInstance().log("Trying to create image of len " + data.length, 8);
            // An undecodable byte array throws IllegalArgumentException, which gets its own
            // message below.
            Image image = Image.createImage(data, 0, data.length);
            messageList.addItem(new ImageRow(image));
        }
        catch (IllegalArgumentException e) {

            addLocalMessage("bad image - can't display");
        }
        catch (Exception e) {

            addLocalMessage("A problem occurred loading the image");
        }

        //go back to the chat screen, draw the image
        returnToList();
        navigator.repaintCurrent();
        
        //remove from listeners
        BaseCanvas.unregister("photo");        
    }
    
    /**
     * Get chat contact photo. Place the request in the connect thread
     * and return
     */
    private void requestPhoto() {
        
        // This registers as the "photo" listener before the request is sent. onData or onError
        // unregisters it, or the missing connection does.
        BaseCanvas.register("photo");
        showNotify();

        //try to get an image, register callback
        ConnectThread connectThread = SelvirenClient.getInstance().connectThread;
        if (connectThread != null) {
            // The request is only queued on the connect thread. The result arrives later through
            // onData or onError.
            connectThread.send(new HttpRequest(photoUrl, this));
        } else {
            BaseCanvas.unregister("photo");
            addLocalMessage("Can't get image - no connection");
        }
    }
    
    /**
     * On the console screen, connect and set the menu item to go offline
     */
    public final void goOnline() {
        
        // On the console, this connects and relabels the item "Go offline" once connecting started.
        if (kind == 0 && SelvirenClient.getInstance().connect()) {
            mainMenu.setItem(1, 2, "Go offline");
        }
    }
    
    /**
     * Show a dialog with text field where user must enter a user name
     * @param typeName either "selviren", "jabber" or null for another network
     * @param network the network object used when typeName is neither
     */
    private void showUsernameForm(String typeName, Object network) {
        
        // typeName is null for another network, so the form title is null there.
        usernameForm = new Form(typeName);

        //append label for instructions
        String prompt;
        if ("selviren".equals(typeName)) {
            imNetwork = null;
            prompt = "Enter the person's selviren username";
        } else if ("jabber".equals(typeName)) {
            imNetwork = null;
            prompt = "Enter the person's jabber ID";            
        } else {

            //use the objects label
            imNetwork = network;
            prompt = ImNetworkManager.getInstance().getDescription(network);
        }
        usernameForm.append(prompt);

        //allocate text field
        usernameField = new TextField("Username", "", 40, TextField.URL);
        usernameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        usernameForm.append(usernameField);
        
        //append commands
        usernameForm.addCommand(okCommand);
        usernameForm.addCommand(dialogCancelCommand);
        usernameForm.setCommandListener(this);
        // Action 1 tells the ok handler to read usernameField and open a chat.
        pendingAction = 1;
        navigator.show(usernameForm);
    }
	
    //*****************************************************************************
    //Key and command events
    //*****************************************************************************

    /**
     * Handle keypresses. While the menu is shown the keys navigate and
     * select in it, else they scroll the message list, switch chats
     * or open the message box
     */
    public final void keyPressed(int keyCode) {

        //if showing the menu
        if (activeMenu != null) {

            //if a number key
            if (keyCode == '1' || keyCode == '2' || keyCode == '3'
                || keyCode == '4' || keyCode == '5' || keyCode == '6'
                || keyCode == '7' || keyCode == '8' || keyCode == '9' ) {

                //if the menu handled the key, repaint
                if (activeMenu.handleKey(keyCode)) {
                    
                    navigator.repaintCurrent();
                    return;
                }
                
                //else invoke the select event
                else {
                    commandAction(selectCommand, null);
                }
            }

            //else if select key, invoke select event
            else if (getGameAction(keyCode) == FIRE) {
                commandAction(selectCommand, null);
            }

            //else if up or down, navigate
            else if (activeMenu.handleKey(keyCode)) {
                
                navigator.repaintCurrent();
                return;
            }

            //else if cancel
            else if (getGameAction(keyCode) == LEFT) {
                commandAction(cancelCommand, null);
            }
        }
        
        //else an actual message list
        else {

            //if a letter key, open the message box
            if (((keyCode >= 'a' && keyCode <= 'z')
                || (keyCode >= 'A' && keyCode <= 'Z'))
                && onlineMode && kind != 0) {
                
                commandAction(sendImCommand, null);
                return;
            }
            
            //if start talking key and online
            else if (keyCode == 137 && onlineMode && kind != 0) {
                
                commandAction(sendImCommand, null);
                return;
            }

            //if it is numpad 2 move up a line
            else if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
            
                if (messageList.navigate(2)) {

                    //force a repaint of the message list area
                    repaint();
                    return;
                }
            }
            
            //else if it is numpad 8 move down a line in the message list
            else if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                if (messageList.navigate(1)) {
                    
                    //force a repaint of the message list area
                    repaint();
                    return;                    

                }
            }

            //else if numpad 4 or left, go to the previous chat
            else if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
                navigator.selectPrevious();
                return;
            }

            //else if numpad 6 or right, go to the next chat
            else if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT) {
                navigator.selectNext();
                return;
            }
            
            //else if move up a page
            else if (keyCode == KEY_NUM1) {
                
                if (messageList.navigate(3)) {

                    //force a repaint of the message list area
                    repaint();
                    return;
                }
            }
            
            //else if move down a page
            else if (keyCode == KEY_NUM7) {
                if (messageList.navigate(4)) {
                    
                    //force a repaint of the message list area
                    repaint();
                    return;                    

                }
            }

            //if move up a section
            else if (keyCode == KEY_NUM3) {
                
                if (messageList.navigate(5)) {

                    //force a repaint of the message list area
                    repaint();
                    return;
                }
            }
            
            //else if move down a section
            else if (keyCode == KEY_NUM9) {
                if (messageList.navigate(6)) {
                    
                    //force a repaint of the message list area
                    repaint();
                    return;                    
                }
            }
            
            else if (keyCode == KEY_POUND) {
                
                repaint();
                return;
            }
            
            //if send IM, invoke implicitly
            else if (getGameAction(keyCode) == FIRE) {
                
                //if online and not a terminal, invoke send IM
                if (onlineMode && kind != 0) {
                    commandAction(sendImCommand, null);
                }
            }
        }
    }

    /**
     * Releasing the star key while online opens the message box
     */
    public final void keyReleased(int keyCode) {

        // No kind check is made here. On the console screen, while online, this builds a message
        // box whose send goes to sendMessage, and sendMessage ignores kind 0.
        if (keyCode == KEY_STAR && onlineMode) {
            
            commandAction(sendImCommand, null);
        }
    }

    /**
     * Handle the commands of this screen and of its dialog forms
     */
    public final void commandAction(Command c, Displayable s) {
    
        try {
            //first handle top-level menu events 
            if (c == sendImCommand) {

                //popup send IM window
                messageBox = new TextBox("Write text", "", 1000, TextField.ANY);
                messageBox.addCommand(sendCommand);
                messageBox.addCommand(dialogCancelCommand);
                messageBox.setCommandListener(new CommandListener() {

                    public void commandAction(Command c, Displayable d) {
                        // showPending runs before either command is handled, for send as well as
                        // cancel.
                        navigator.showPending();

                        if (c == sendCommand) {
                            // The message box shares sendCommand with the invite forms but has its
                            // own listener. Its send goes to sendMessage, never to the invite
                            // branch of this screen.
                            sendMessage(messageBox.getString());

                        } else if (c == dialogCancelCommand) {
                            returnToList();
                            messageBox = null;
                        }
                    }
                });

                //add to dialog stack
                navigator.show(messageBox);
                return;

            } else if (c == sendCommand) {
                // The send branch leaves pendingAction as it was; only ok and cancel reset it. A
                // later send with the same value repeats the same invite.
                navigator.showPending();
                returnToList();
                
                //if email invite
                if (pendingAction == 6) {
                    SelvirenClient.getInstance().requireSession().inviteByEmail(emailField.getString());
                } else
                    
                //if sms invite
                if (pendingAction == 7) {
                    SelvirenClient.getInstance().requireSession().inviteByPhone(phoneField.getString());
                }
                return;
            }
            
            else if (c == okCommand) {

                navigator.showPending();

                //return to the chat screen
                returnToList();

                //if entered a username, start chat with it
                if (pendingAction == 1) {
                    String username = usernameField.getString();
                    if (username != null && !username.equals("")) {
                        
                        //usernames are used in lower case
                        username = username.toLowerCase();

                        //for another network, escape the name and append
                        //the network's address suffix
                        if (imNetwork != null) {
                            username = Jid.escape(username) +
                                ImNetworkManager.getInstance().getAddressLabel(imNetwork);
                        }
                        // An empty or null entry opens no chat, but the screen has already
                        // returned to the list.
                        navigator.openChat(username);
                    }
                }
                
                //else if this is the 'ask for presence' window, accept request
                else if (pendingAction == 2) {
                    SelvirenClient.getInstance().requireSession().acceptSubscription(jid);                    
                }
                
                //else if validating sms code
                else if (pendingAction == 5) {
                    SelvirenClient.getInstance().requireSession().validate(codeField.getString());
                }

                //else if this is the subscription form
                else if (pendingAction == 3) {
                    
                    // The index counts only the choices appended for the state shown. In state 2
                    // index 0 is "off" and 1 is "on". In the other states a single choice (or
                    // none) is shown, so the index is not consulted.
                    int choice = presenceChoice.getSelectedIndex();

                    //take appropriate action for the presence state
                    switch (presenceState) {

                        case 0:

                            //add subscription to roster
                            SelvirenClient.getInstance().requireSession().subscribe(jid);
                            break;

                        case 1:

                            SelvirenClient.getInstance().requireSession().unsubscribe(jid);
                            break;

                        case 2:

                            //first choice switches off, second switches on
                            if (choice == 0) {
                                SelvirenClient.getInstance().requireSession().unsubscribe(jid);
                            } else {
                                SelvirenClient.getInstance().requireSession().subscribe(jid);
                            }
                            break;

                        case 3:

                            // State 3 is mutual. Switching off both unsubscribes and withdraws our
                            // presence from them.
                            SelvirenClient.getInstance().requireSession().unsubscribe(jid);
                            SelvirenClient.getInstance().requireSession().rejectSubscription(jid);
                            break;

                        default:
                            
                            //do nothing
                            break;
                    }
                }
                // Every ok path clears pendingAction to -1 here, so a later ok, send or cancel
                // from a stale form matches no branch and does nothing.
                pendingAction = -1;
                return;
            }

            //handle cancel of modal dialogs
            else if (c == dialogCancelCommand) {
                navigator.showPending();                
                returnToList();

                //if presence request was cancelled, send refusal
                if (pendingAction == 2) {
                    SelvirenClient.getInstance().requireSession().rejectSubscription(jid);                    
                }
                pendingAction = -1;
                return;
            }
            
            //open the main menu
            else if (c == menuCommand) {

                // The menu takes over the keys from here. keyPressed routes every key to
                // activeMenu while it is non-null, and onUpdate and paint draw it.
                activeMenu = mainMenu;
                
                //remove the send IM command
                if (kind != 0) {
                    // The chat commands are swapped for select and cancel while the menu is open.
                    // Every path that closes the menu must swap them back.
                    removeCommand(sendImCommand);
                }
        
                //remove the menu command and add select and cancel
                removeCommand(menuCommand);
                addCommand(selectCommand);
                addCommand(cancelCommand);
                
                navigator.repaintCurrent();
                return;

            } else if (c == selectCommand) {

                //get the selected menu item
                MenuAction action = activeMenu.getActivatedItem();
                
                //if we got a good selection
                if (action != null) {

                    //close the menu
                    activeMenu.collapse();

                    if (kind != 0) {
                        addCommand(sendImCommand);
                    }
                    addCommand(menuCommand);
                    removeCommand(selectCommand);
                    removeCommand(cancelCommand);

                    //switch on the action
                    handleMenuAction(action);
                    // activeMenu is cleared only after the action runs. An action that repaints
                    // still sees the menu as open.
                    activeMenu = null;
                }

                navigator.repaintCurrent();

                return;
                
            } else if (c == cancelCommand) {
                
                //go back one menu level, close the menu at the top level
                if (!activeMenu.handleBack()) {

                    activeMenu.collapse();
                    activeMenu = null;
                    if (kind != 0) {
                        addCommand(sendImCommand);
                    }
                    addCommand(menuCommand);
                    removeCommand(selectCommand);
                    removeCommand(cancelCommand);
                }
                navigator.repaintCurrent();                
                return;
            }
            
        } catch (ChatException e) {

            //on error, switch to the console screen
            navigator.switchTo(navigator.consoleChat);
            return;
        }
    }
    
    /**
     * When one of the actions for a main menu chat item has been selected,
     * invoke it
     */
    private void handleMenuAction(MenuAction menuAction) {

        try {
            switch (menuAction.action) {

                case 1:

                    // Action 1 ("Go online") connects and relabels the console item "Go offline".
                    goOnline();
                    return;

                case 2:

                    //close all windows
                    navigator.shutdown();
                    // After shutdown the console menu is put back into its offline state.
                    navigator.consoleChat.setOnlineMode(false);
                    return;
                    
                case 4:

                    SelvirenClient.getInstance().showAccountSettings(false);
                    return;

                case 5:

                    //close the app
                    SelvirenClient.exitApp();
                    return;
                
                case 6:

                    SelvirenClient.getInstance().startNetworkTest();
                    return;

                case 7:
                    SelvirenClient.getInstance().showNetworkSettings();
                    return;

                case 8:

                    SelvirenClient.getInstance().showMiscSettings();
                    return;

                case 9:

                    SelvirenClient.getInstance().showDebugSettings();
                    return;

                case 10:

                    //choose your location
                    navigator.selectLocation();
                    return;

                case 11:

                    //choose the network windows to display
                    ImNetworkManager.getInstance().showNetworks();
                    return;

                case 12:
                    return;

                case 13:

                    commandAction(sendImCommand, null);
                    return;

                case 14:
                    //show the selviren profile of the contact user
                    SelvirenClient.getInstance().requireSession().
                        requestProfile(jid);
                    
                    BaseCanvas.register("profile");
                    showNotify();
                    return;
                    
                case 15:

                    //hide user location
                    SelvirenClient.getInstance().requireSession().
                        setHidden(jid, true);
                    
                    //set the item to unhide
                    locationHidden = true;
                    mainMenu.setItem(15, 16, "Unhide my location");
                    return;
                    
                case 16:

                    //unhide user location
                    SelvirenClient.getInstance().requireSession().
                        setHidden(jid, false);
                    
                    //set the item to hide
                    locationHidden = false;
                    mainMenu.setItem(16, 15, "Hide my location");
                    return;

                case 17:

                    requestPhoto();
                    return;

                case 18:

                    //block the user whom we are talking to
                    SelvirenClient.getInstance().requireSession().
                        blockContact(jid);
                    
                    //set the item to unblock
                    mainMenu.setItem(18, 19, "Unblock");
                    // The header is rebuilt so that its style (19 when blocked, else 5) follows
                    // the new block state.
                    updateContact(female, age, city, locationHidden);
                    returnToList();
                    return;

                case 19:

                    //unblock the user whom we are talking to
                    SelvirenClient.getInstance().requireSession().
                        unblockContact(jid);
                    
                    //set the item to block
                    mainMenu.setItem(19, 18, "Block");
                    updateContact(female, age, city, locationHidden);
                    returnToList();
                    return;

                case 20:

                    //subscribe, unsubscribe etc
                    showSubscriptionForm();
                    return;

                case 21:
                    navigator.removeItem(this);
                    return;

                case 25:

                    //send IM to selviren user
                    showUsernameForm("selviren", null);
                    return;

                case 26:

                    //send IM to jabber user
                    showUsernameForm("jabber", null);
                    return;

                case 27:

                    showValidateForm();
                    return;

                case 28:

                    showInvitePhoneForm();
                    return;
                    
                case 29:

                    showInviteEmailForm();
                    return;

                //actions greater than 1000 belong to an external network
                default:
                        // Actions above 1000 come from an external network and carry that network
                        // in data. Other unknown codes fall through and do nothing.
                        if (menuAction.action > 1000) {

                            //use the passed object to get label
                            showUsernameForm(null, menuAction.data);
                        }
                        break;
                }

        } catch (ChatException e) {

            //on error, switch to the console screen
            navigator.switchTo(navigator.consoleChat);
            return;
        }
    }
       
    /**
     * Send the typed message to the chat partner and show it in the list,
     * then return to the chat screen
     */
    private void sendMessage(String value) {

        //if user is sending something
        if (value != null && value.length() > 0) {
            
            //if not the console screen
            if (kind != 0) {
            
                try {
                    //send the message to service and add it to the list
                    if (SelvirenClient.getInstance().requireSession().sendMessage(
                        jid, threadId, value)) {
                        
                        addSentMessage(value);
                    } else {
                        addRemoteMessage("Failed to send message!");                        
                    }
                } catch (ChatException e) {
                    addRemoteMessage("Failed to send message!");                        
                    
                    //on error, switch to the console screen
                    navigator.switchTo(navigator.consoleChat);
                    // On a session error the box is dropped and the console is shown instead of
                    // this chat.
                    messageBox = null;
                    return;
                }
            }
        }
        
        messageBox = null;
        returnToList();
    }

    /**
     * Paint the message list and, if shown, the menu. Start or stop
     * updates depending on whether something is animating.
     */
    public final void paint(Graphics g) {
        
        super.paint(g);
        
        //ask message list to paint, then menu
        boolean animated = messageList.paintItems(g);
        if (activeMenu != null) {
            // When the menu is open, only its result decides whether updates run. The list's
            // animation flag is overwritten.
            animated = activeMenu.paintMenu(g, 0);            
        }
        
        // Updates run only while something animates, so a static screen does no periodic
        // repainting.
        if (animated) {
            startUpdates();
        } else {
            stopUpdates();
        }
    }
}
