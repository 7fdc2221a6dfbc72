/*
 * Runs one XMPP client session on its own thread, over either a plain XML stream or BOSH (HTTP
 * binding), and drives login, account registration and the logged-in message loop as an integer
 * state machine in run(). The public request methods build outgoing stanzas as strings and pass
 * them through send(). send() wraps them in a BOSH body with the next request id when needed and
 * hands them to the ConnectThread writer. Incoming XML arrives on the PipeStream and is parsed in
 * run(), which passes messages, iq results and presence to handleMessage, handleIq and
 * handlePresence. connect() must be called before the first reply is parsed, because run() cancels
 * the timeout it creates; disconnect() stops the loop. The state, lastActivity, the request id and
 * the session id are shared by the reader thread, the timeout timer and callers of the send
 * methods.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.xmlpull.v1.XmlPullParser;

import net.selviren.client.SelvirenClient;

/**
 * Session thread and HTTP callback. The state values used by run() are: 0 waits for the stream
 * header or first BOSH body, 1 waits for stream features, 2 reads the offered legacy auth fields,
 * 3 checks the auth result, 4 is the logged-in loop, 5 is closed and -1 is a failure. States 6 and
 * 7 handle in-band registration. States 8 to 12 handle the anonymous sign-up path: SASL success,
 * stream restart, features, resource bind and the sign-up form result.
 */
public final class XmppSession extends Thread implements HttpCallback {
    
    /**
     * Current step of the state machine; read by the loop condition in run() and by disconnect(),
     * which only sends closing data when it is 4.
     */
    private int state;
    /**
     * Target of the service queries built below; starts as a fixed name and is replaced by a
     * randomly chosen discovered server when a disco#items result lists any.
     */
    private String serviceHost = "service.im.chat.example";
    
    /**
     * Source of incoming XML; run() opens a parser on it, and state 8 opens a second parser on the
     * same stream after the stream restart.
     */
    private PipeStream inputStream;
    private ChatManager navigator;
    /**
     * Outgoing side: stanzas and the opening request go to its sendRequest, the HTTP connection
     * report goes to its send, and run() calls its disconnect when the reader loop ends.
     */
    private ConnectThread writer;
    private SettingsScreen settings;
    
    /**
     * running is set when run() starts and cleared by disconnect(); connected becomes true on the
     * first parsed event and keeps reportLoginFailure from complaining once data has arrived.
     */
    private boolean running = false, connected = false;
    /**
     * Created by connect(); cancelled and nulled by the first parsed event in run(), by
     * reportLoginFailure or by disconnect(), whichever comes first.
     */
    private Timer timeoutTimer = null;
    
    /**
     * Cleared the first time the service host answers with error code 404, so the unavailable
     * notice is shown once per session.
     */
    private boolean serviceAvailable = true;
    
    /**
     * Jids of discovered service servers; filled from disco#items results and never cleared, so a
     * repeated result adds to the choice.
     */
    private Vector servers;
    /**
     * True when the account host is the default chat domain; gates service discovery after login
     * and the disco#items branch of handleIq.
     */
    private boolean selvirenHost = false;
    
    private boolean useBosh, polling;
    /**
     * Set once the BOSH login exchange has started in state 0; until then sendHeartbeat sends
     * nothing.
     */
    private boolean sentStart = false;
    /**
     * version10 selects a 1.0 stream header and the feature-reading state 1. registering comes
     * from the account's new-account flag. anonymous is true only for a new account on the default
     * chat domain and picks SASL ANONYMOUS over in-band registration.
     */
    private boolean version10, registering, anonymous;
    
    /**
     * Jid given by the server in resource binding (state 11). register() writes it as the from
     * attribute, so register() must not run before state 11 has been reached.
     */
    private Jid boundJid; 
    /**
     * Form shown after binding; state 12 passes server errors to it and submits it on success.
     */
    private SignupForm signupForm;
    
    /**
     * Filled from the sid attribute of the first BOSH body in state 0 and written into every later
     * wrapped body.
     */
    private String sessionId = ""; // BOSH session
    /**
     * BOSH rid. The constructor picks the first value and connect() sends it unchanged. send() and
     * disconnect() add one before each further body, so the rids stay consecutive.
     */
    private int requestId;
    /**
     * Stream id (socket) or authid (BOSH) from the server, hashed together with the password for
     * digest login.
     */
    private String authId;
    /**
     * Our address, username@host with a fixed resource; used as the from of outgoing queries and
     * compared, ignoring case, with the to of incoming messages.
     */
    public Jid fullJid;
    
    /**
     * Millisecond time of the last send or parsed event, guarded by this object's lock and read by
     * isTimedOut.
     */
    private long lastActivity;
    
    /**
     * Keeps the privacy lists; requested after login, fed jabber:iq:privacy results and told about
     * block and unblock.
     */
    private PrivacyManager privacy;
    
    /**
     * Copies the new-account and version flags from the settings once, so changing them later does
     * not affect a session that is already built; host, port, username and password are still read
     * from settings when stanzas are built.
     */
    public XmppSession(PipeStream inputStream, ChatManager navigator, ConnectThread writer, SettingsScreen settings, boolean useBosh, boolean polling) {
        this.inputStream = inputStream;
        this.navigator = navigator;
        this.writer = writer;
        this.settings = settings;
        
        this.useBosh = useBosh;
        this.polling = polling;
        
        registering = settings.account.newAccount;
        version10 = settings.config.version10;
        
        servers = new Vector();
        
        // Anonymous registration only happens on the default chat domain; for any other host a new
        // account goes through jabber:iq:register instead (state 6).
        if("im.chat.example".equals(settings.account.host)) {
            selvirenHost = true;
            
            if(registering) {
                anonymous = true;
            }
        } else {
            anonymous = false;
        }
        
        // The resource is fixed, so the same account always asks for the same full Jid.
        fullJid = new Jid(settings.account.username +"@"+ settings.account.host +"/selviren");
        
        state = 0; // initial
        
        if(this.useBosh) {
            // Seeding with the current time gives each session a different starting rid.
            // nextInt(99999999) returns 0 to 99999998, so the rid starts between 1 and 99999999.
            // For example, a draw of 4999 gives rid 5000 for the session request and 5001 for the
            // first wrapped stanza.
            Random rs = new Random(new Date().getTime());
            this.requestId = 1 + rs.nextInt(99999999);
        }
        
        // Both helpers are tied to this session before any stanza is read, since handleIq,
        // handlePresence and the block methods call into them.
        ImNetworkManager.init(this, navigator);
        privacy = new PrivacyManager(this);
    }
    
    /**
     * Timeout handler, run on the timer thread 40 seconds after connect(). It always drops the
     * connecting indicator and the timer, but tells the user and disconnects only when nothing has
     * been parsed yet. The running check keeps disconnect() from being called before run() has
     * started or after it has stopped.
     */
    private void reportLoginFailure() {
        BaseCanvas.unregister("connecting");
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // Once any XML has been parsed, run() has already cancelled the timer, so this branch only
        // matters for a silent server.
        if(!connected) {
            navigator.consoleChat.addRemoteMessage("Problem logging in. Please check the settings menu and your phone internet service settings and try again ");

            if(running) {
              disconnect();  
            }
        }
    }
    
    /**
     * Starts login: arms the timeout, shows the connecting indicator and sends the opening
     * request. With BOSH this is the session-creation body carrying the initial rid, host and
     * route, with hold 0 when polling, 1 otherwise, and a 30-second wait. Without BOSH it is a
     * stream header whose version is 1.0 or 0.0 depending on version10. It goes straight to the
     * writer rather than through send(), so it is not logged, not wrapped and does not advance the
     * rid.
     */
    public final void connect() {
        timeoutTimer = new Timer();
        TimerTask connectionTimeout = new TimerTask() {
            public final void run() {
                reportLoginFailure();
            }
        };
        // 40000 ms gives the server 40 seconds for its first reply.
        timeoutTimer.schedule(connectionTimeout, 40000);
        
        BaseCanvas.register("connecting");
        
        if(useBosh) {
            String str = "<body" +
                    " content='text/xml; charset=utf-8'" +
                    " hold='"+ (polling ? "0" : "1") +"'" +
                    " rid='"+ requestId +"'" + 
                    " to='"+ settings.account.host +"'" +
                    " route='xmpp:"+ settings.account.host +":"+ settings.account.port +"'" + 
                    " secure='false'" + " " +
                    " wait='30'" +
                    " xml:lang='en'" + 
                    " xmlns='http://jabber.org/protocol/httpbind'/>";
            writer.sendRequest(str);
        } else {
            String str = "<stream:stream" +
                    " xmlns='jabber:client'" + 
                    " xmlns:stream='http://etherx.jabber.org/streams'" + 
                    " to='"+ settings.account.host +"'" +
                    " version='"+ (version10 ? "1.0" : "0.0") +"'" +
                    ">";
            writer.sendRequest(str);
        }
    }
    
    /**
     * Records activity time; called on every send and every parsed event, and synchronized so
     * isTimedOut sees the latest value.
     */
    private synchronized void touch() {
        lastActivity = new Date().getTime();
    }
    
    /**
     * wait is in milliseconds, compared with the time since the last send or parsed event. For
     * example, last activity at 10000, now 45000 and wait 30000 give 35000 > 30000, so the result
     * is true; a difference exactly equal to wait is not a timeout.
     */
    public final synchronized boolean isTimedOut(int wait) {
        long now = new Date().getTime();
        if((now - lastActivity) > wait) {
            return true;
        }
        return false;
    }
    
    /**
     * Counts as activity and returns a single newline for the caller to write as a whitespace
     * keepalive; nothing is sent from here.
     */
    public final synchronized String keepAlive() {
        touch();
        return "\n";
    }
    
    /**
     * Common exit for stanzas, apart from the opening request and disconnect's closing data. The
     * text is logged in full unless it contains the word password. Under BOSH it is wrapped in a
     * body with the session id and the next rid, so rid 5000 becomes 5001 for this body.
     */
    private void send(String s) {
        // stanzas carrying a password are kept out of the log
        String logged = s.indexOf("password") >= 0 ? "[hidden]" : s;
        SelvirenClient.getInstance().log("sending ["+ logged +"]", 1);
        
        if(useBosh) {
            requestId++;
            s = "<body rid='"+ requestId +"' sid='"+ sessionId +"'>"+ s +"</body>";
        }
        
        touch();
        writer.sendRequest(s);
    }
    
    /**
     * Legacy jabber:iq:auth login with the fixed resource. With digest the password itself is not
     * sent; the SHA-1 of the stream or session id followed by the password goes in the digest
     * element. Otherwise the escaped password is sent in clear. State 3 reads the reply.
     */
    private void sendAuth(boolean digest) {
        String str = "<iq id='s2' type='set'>" +
		      "<query xmlns='jabber:iq:auth'>" + 
				"<username>"+ StringUtil.escapeXml(settings.account.username) +"</username>" + 
				"<resource>"+ "selviren" +"</resource>" +
				(digest ? 
				"<digest>" +  
					Sha1.sha1(""+ authId +settings.account.password) +
                                "</digest>" :
                                "<password>"+ StringUtil.escapeXml(settings.account.password) +"</password>") +
                            "</query>"+ 
			"</iq>";
		send(str);
    }
    
    /**
     * First registration step. When anonymous it sends SASL ANONYMOUS, whose outcome is read in
     * state 8 (socket) or 10 (BOSH). Otherwise it asks for the server's registration fields, and
     * state 6 reads the answer.
     */
    private void sendInitialAuth() {
        if(anonymous) {
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='ANONYMOUS'/>");
        } else {
            send("<iq type='get' id='reg1'><query xmlns='jabber:iq:register'/></iq>");
        }
    }
    
    /**
     * Ends the session from any thread. Only a logged-in session (state 4) sends unavailable
     * presence and the stream close, which under BOSH is wrapped in a terminate body with the next
     * rid; in other states only the abort notice is printed. Setting state 5 and clearing running
     * make the loop in run() exit after the current pass, and the session thread is interrupted.
     */
    public synchronized final void disconnect() {
        if(state != 4) {
            navigator.consoleChat.addLocalMessage("Connection aborted");
        }
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        
        if(state == 4) {
            String str = "<presence type='unavailable' xmlns='jabber:client'/></stream:stream>";
            if(useBosh) {
                requestId++;
                str = "<body rid='"+ requestId +"' sid='"+ sessionId +"' type='terminate'>"+ str +"</body>";
            }

            writer.sendRequest(str);
        }
        
        running = false;

        state = 5; // end parser loop in read thread
        interrupt(); 
    }
    
    /**
     * Under BOSH, once sentStart is set, an empty payload is sent; send() still wraps it, so the
     * server gets an empty body carrying the next rid. Without BOSH, or before the login exchange
     * has begun, nothing happens.
     */
    public final void sendHeartbeat() {
        if(useBosh && sentStart) {
            send(""); // sends an empty poll
        }
    }
    
    /**
     * Reader loop. Each pass reads one parser event and marks activity. On the first event it
     * cancels the login timeout, which needs connect() to have created it. BOSH body framing is
     * handled before the switch on state. The loop stops on state -1 or 5 or when running is
     * cleared. A caught Exception is reported and leads to disconnect(), and then the writer is
     * closed.
     */
    public final void run() {
        running = true;
        XmlParser xml = new XmlParser();
        
        try {
            // The input is read as UTF-8, the charset the BOSH request announces.
            xml.open(inputStream, "UTF-8");
            
            while((state != -1) && (state != 5) && running) { // -1 is error, 5 is closed
            
                xml.read();
                SelvirenClient.getInstance().log("parsed some data", 1);
                touch();
                
                // Any parsed data, even a failure reply, counts as connected, so
                // reportLoginFailure stays silent from here on.
                if(!connected) {
                    connected = true;
                    BaseCanvas.unregister("connecting");
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                
                // BOSH connection failures are reported in the body element
                int evt = xml.eventType;
                String tag = xml.tagName;
                
                if(useBosh) {
                    // A body start tag either carries type terminate, which ends the session, or
                    // wraps stanzas. Outside state 0 the parser moves to the first child, and if
                    // that is the body's end tag the body was empty and the pass is skipped. In
                    // state 0 the body stays current because its sid and authid are read below.
                    if(evt == XmlPullParser.START_TAG && tag != null && "body".equals(tag)) {
                        
                        String err = xml.getAttribute(null, "type");
                        
                        if(err != null && "terminate".equals(err)) {
                            navigator.consoleChat.addLocalMessage("connection failed");
                            disconnect();
                            state = 5; // bad termination
                            continue;
                        } else if(state != 0) {
                            xml.nextTag();
                            if(xml.eventType == XmlPullParser.END_TAG && xml.tagName.equals("body")) {
                                continue;
                            }
                        }
                    } else if(evt == XmlPullParser.END_TAG && tag != null && "body".equals(tag)) {
                        continue;
                    }
                }
                
                switch(state) {
                    
                    // Waits for the first server reply. Under BOSH this is the session body: sid
                    // and authid are saved and optional features are skipped. Then either
                    // registration starts (anonymous goes to state 10, otherwise 6) or the legacy
                    // auth fields are requested (state 2). Without BOSH the stream header must
                    // come next and must carry an id, or the session fails.
                    case 0: 

                        // returns <body> for bosh sessions which need auth data
                        if(useBosh) {
                            sessionId = xml.getAttribute(null, "sid");
                            authId = xml.getAttribute(null, "authid");
                            

                            SelvirenClient.getInstance().log("Waiting stream features", 1);
                            xml.nextTag();
                            String streamType = xml.tagName;
                            
                            // Features are optional at this point; when present they are skipped
                            // whole and not used.
                            if(streamType.equals("stream:features")) {
                                xml.skip();
                            }
                            
                            if(registering) {
                                sendInitialAuth();
                                
                                if(anonymous) {
                                    state = 10;
                                } else {
                                    state = 6;
                                }
                            } else {
                                String str = "<iq id='s1' type='get'>"+
                                    "<query xmlns='jabber:iq:auth'>"+
                                    "<username>"+ StringUtil.escapeXml(settings.account.username) +"</username>"+
                                    "</query></iq>";
                                send(str);
                                state = 2;
                            }
                            
                            // From here on heartbeats may be sent, since the session id is known.
                            sentStart = true;
                            continue;
                        }
                        
                        // reads stream header
                        xml.expect(XmlPullParser.START_TAG, null, "stream:stream");
                        authId = xml.getAttribute(null, "id");
                        
                        // Without an id no digest can be built, so the session stops with state
                        // -1.
                        if(authId == null) {
                            navigator.consoleChat.addLocalMessage("can't find session id");
                            state = -1;
                            continue;
                        }
                        
                        // wait stream features
                        if(version10) {
                            // Version 1.0 servers send features first; state 1 handles them before
                            // any auth request.
                            state = 1;
                            continue;
                        }
                        
                        String str = "<iq id='s1' type='get'>"+
			    "<query xmlns='jabber:iq:auth'>"+
                            "<username>"+ StringUtil.escapeXml(settings.account.username) +"</username>"+
                            "</query></iq>";
                        send(str);
                        state = 2;
                        
                        break;
                        
                    // Reached only after a 1.0 stream header on a socket. Features are skipped
                    // rather than used, and login continues with legacy jabber:iq:auth or
                    // registration. Anonymous registration goes to state 8 to wait for the SASL
                    // success.
                    case 1:
                        // we get a feature block back upon version 1.0
                        String streamType = xml.tagName;
                        
                        if(streamType.equals("stream:features")) {
                            xml.skip();
                        }
                        
                        if(registering) {
                            sendInitialAuth();

                            if(anonymous) {
                                state = 8;
                            } else {
                                state = 6;
                            }
                        } else {
                            if(!useBosh) {
                                String authQuery = "<iq id='s1' type='get'>"+
                                    "<query xmlns='jabber:iq:auth'>"+
                                    "<username>"+ StringUtil.escapeXml(settings.account.username) +"</username>"+
                                    "</query></iq>";
                                send(authQuery);
                            }
                            state = 2;
                        }
                        
                        break;

                    // Expects iq and then query, and walks each child element; if any child is
                    // named digest, digest login is chosen. For example, children username,
                    // password, digest and resource give digest true, while username, password and
                    // resource give false and a clear-text password. The closing query and iq tags
                    // are checked afterwards.
                    case 2:
                        // reads the offered auth fields
                        xml.expect(XmlPullParser.START_TAG, null, "iq");
                        xml.nextTag();
                        
                        xml.expect(XmlPullParser.START_TAG, null, "query");
                        
                        // determine mechanism
				    	boolean digest = false;
				    	
				    	while(xml.nextTag() == XmlPullParser.START_TAG) {
				    		if("digest".equals(xml.tagName)) {
				    			digest = true;
				    		}
				    		xml.skip();
				    	}
                                    
                        xml.expect(XmlPullParser.END_TAG, null, "query");
						xml.nextTag();
                        xml.expect(XmlPullParser.END_TAG, null, "iq");

                        sendAuth(digest);
                        
                        state = 3;
                        
                        break;
                        
                    // A missing type or type error means login failed and the session stops.
                    // Otherwise discovery (default domain only), roster and privacy list requests
                    // and the initial presence are sent in that order, contacts are shown, and the
                    // session enters the message loop.
                    case 3:
                        // confirm auth
                        xml.expect(XmlPullParser.START_TAG, null, "iq");
                        
                        String auth_result = xml.getAttribute(null, "type");
                        if(auth_result == null || auth_result.equals("error")) {
                            navigator.consoleChat.addLocalMessage("Login failed");
                            navigator.setContactsVisible(false);
                            xml.skip();
                            disconnect();
                            state = -1;
                            continue;
                        }
                        
                        xml.skip(); // ignore rest of IQ
                        
                        navigator.consoleChat.addRemoteMessage("Login success");
                        // Discovery goes only to the default domain; for other hosts serviceHost
                        // keeps its initial value.
                        if(selvirenHost) {
                            requestDiscoItems();
                        }
                        requestRoster();
                        
                        privacy.requestLists();
                        
                        send("<presence/>");
                        
                        navigator.setContactsVisible(true);
                        state = 4;
                        break;
                        
                    // Logged-in loop: top-level message, iq and presence start tags go to their
                    // handlers, and other elements are skipped. The end of stream:stream means the
                    // server closed the session.
                    case 4:
                        // message loop
                        evt = xml.eventType;
                        tag = xml.tagName;

                        switch(evt) {
                            case XmlPullParser.START_TAG:
                                if(tag != null) {
                                    if(tag.equals("message")) {
                                        handleMessage(xml);
                                    } else if(tag.equals("iq")) {
                                        handleIq(xml);
                                    } else if(tag.equals("presence")) {
                                        handlePresence(xml);
                                    } else {
                                        xml.skip();
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if(tag != null) {
                                    // The session is still in state 4 here, so disconnect() sends
                                    // closing data before the loss is shown; state 5 is then set
                                    // again, which ends the loop.
                                    if(tag.equals("stream:stream")) {
                                        disconnect();
                                        navigator.consoleChat.addLocalMessage("Lost connection to server");
                                        state = 5; // stream closed by server
                                    } else if(tag.equals("body")) {
                                        // end of a BOSH body, nothing to do
                                    }
                                }
                                break;
                        }
                        break;
                        
                    // Reply to the registration field request. An error ends the session. A
                    // registered child means the account already exists, so digest login is sent
                    // at once and state 3 reads the reply. Otherwise the username and password are
                    // submitted and state 7 reads the result. Each child is skipped after
                    // inspection, and the closing tags are checked after the request is sent.
                    case 6:
                        // registration step 1: check iq result
                        xml.expect(XmlPullParser.START_TAG, null, "iq");
                        
                        String reg_1 = xml.getAttribute(null, "type");
                        if(reg_1 == null || reg_1.equals("error")) {
                            navigator.consoleChat.addLocalMessage("registration failed!");
                            navigator.setContactsVisible(false);
                            xml.skip();
                            disconnect();
                            state = -1;
                            continue;
                        }
                        
                        xml.nextTag();
                        xml.expect(XmlPullParser.START_TAG, null, "query");
                        
                        boolean already_registered = false;
                        while(xml.nextTag() == XmlPullParser.START_TAG) {
                            String qt = xml.tagName;
                            
                            if(qt.equals("registered")) {
                                navigator.consoleChat.addLocalMessage("You are already registered under this username/password");
                                already_registered = true;
                            }
                            
                            xml.skip();
                        }
                        
                        if(!already_registered) {
                            String registerQuery = "<iq type='set' id='reg2'>"+
                                "<query xmlns='jabber:iq:register'>"+
                                "<username>"+ StringUtil.escapeXml(settings.account.username) +"</username>" + 
                                "<password>"+ StringUtil.escapeXml(settings.account.password) +"</password>"+
                                "</query></iq>";
                        
                            send(registerQuery);
                            state = 7;
                        } else {
                            // This path skips state 2, so digest login is sent directly.
                            sendAuth(true);
                            state = 3;
                        }
                        
                        xml.expect(XmlPullParser.END_TAG, null, "query");
						xml.nextTag();
                        xml.expect(XmlPullParser.END_TAG, null, "iq");

                    break;
                        
                    // Result of the account submission. On error each child is scanned; an error
                    // element whose first child is conflict means the username is taken, and a
                    // hint is shown. The session then stops with state -1. On success digest login
                    // follows and state 3 reads its reply. In both cases the iq end tag is
                    // expected last.
                    case 7:
                        // registration step 2: check iq result
                        xml.expect(XmlPullParser.START_TAG, null, "iq");
                        
                        String reg_2 = xml.getAttribute(null, "type");
                        if(reg_2 == null || reg_2.equals("error")) {
                            navigator.consoleChat.addLocalMessage("Registration failed!");
                            
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                String qt = xml.tagName;

                                if("error".equals(qt)) {
                                    xml.nextTag();
                                    if("conflict".equals(xml.tagName)) {
                                        navigator.consoleChat.addLocalMessage("Please choose a different username");
                                        xml.skip();
                                    }
                                    xml.nextTag();
                                } else {
                                    xml.skip();
                                }
                            }

                            navigator.setContactsVisible(false);
                            disconnect();
                            state = -1;
                        } else {
                            xml.skip();
                            
                            navigator.consoleChat.addRemoteMessage("Registration success");

                            sendAuth(true);

                            state = 3;
                        }
                        
                        xml.expect(XmlPullParser.END_TAG, null, "iq");
                        break;
                        
                    // Socket anonymous path: after SASL success the stream is restarted, so a
                    // fresh 1.0 header is sent through send().
                    case 8:
                        // anonymous login succeeded
                        xml.expect(XmlPullParser.START_TAG, null, "success");
                        xml.skip();

                        // restart the stream
                        String streamStart = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' to='"+ settings.account.host +"' version='1.0'>";
                        send(streamStart);
                        
                        // The restarted stream is a new XML document with its own header, so a new
                        // parser is opened on the same input.
                        xml = new XmlParser();
                        xml.open(inputStream, "UTF-8");
                        state = 9;
                        break;
                        
                    // First pass on the new parser: the new stream header and its features are
                    // read, then resource binding is requested without naming a resource, so the
                    // server chooses the full Jid.
                    case 9:
                        // wait features after stream restart
                        xml.expect(XmlPullParser.START_TAG, null, "stream:stream");
                        xml.nextTag();
                        xml.expect(XmlPullParser.START_TAG, null, "stream:features");
                        xml.skip();
                        
                        send("<iq type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
                        state = 11;
                        break;
                        
                    // BOSH anonymous path: the features element arrives after the SASL exchange
                    // with no new header, and resource binding is then requested as in state 9.
                    case 10:
                        xml.expect(XmlPullParser.START_TAG, null, "xn0:features");
                        xml.skip();
                
                        send("<iq type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
                        state = 11;
                        break;
                        
                    // Reads iq, bind and jid in order, keeps the jid text as boundJid, and checks
                    // the closing bind and iq tags. After presence is sent, the sign-up form is
                    // shown, and state 12 reads its reply.
                    case 11:
                        // bind jid
                        xml.expect(XmlPullParser.START_TAG, null, "iq");
                        xml.nextTag();
                        xml.expect(XmlPullParser.START_TAG, null, "bind");

                        xml.nextTag();
                        xml.expect(XmlPullParser.START_TAG, null, "jid");

                        boundJid = new Jid(xml.readText());

                        xml.nextTag();
                        xml.expect(XmlPullParser.END_TAG, null, "bind");

                        xml.nextTag();
                        xml.expect(XmlPullParser.END_TAG, null, "iq");
                        
                        send("<presence/>");
                        
                        signupForm = new SignupForm(settings, navigator);
                        signupForm.showForm();
                        state = 12;
                        break;
                        
                    // Answer to a form sent through register(). On error the type attribute of
                    // each error child is collected and shown on the form, and the state stays 12
                    // so the user can submit again. On success signupForm.submit() is called and
                    // the session moves to state 3.
                    case 12:
                        // check registration form result
                        xml.expect(XmlPullParser.START_TAG, null, "iq");
                        
                        String reg_3 = xml.getAttribute(null, "type");
                        if(reg_3 == null || reg_3.equals("error")) {

                            Vector errors = new Vector();
                            // Every child is skipped after inspection; only error children add an
                            // entry, which is null when they have no type.
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                String qt = xml.tagName;

                                if("error".equals(qt)) {
									String type = xml.getAttribute(null, "type");
									errors.addElement(type);
                                }
                                xml.skip();
                            }
                            
                            if(signupForm != null) {
                                signupForm.showErrors(errors);
                            }

                            continue;
                        }
                        
                        xml.skip();
                        
                        navigator.consoleChat.addRemoteMessage("Registration success");

                        signupForm.submit();

                        // continue login
                        state = 3;
                        break;
                }
            }
        } catch(XmppException e) {
            navigator.consoleChat.addLocalMessage("parser exception"+ e.toString());
            if(running) {
                disconnect();
            } 
		} catch(IOException e) {
			// attempt disconnect unless we have already
            if(running) {
                disconnect();
            } 
        } catch(StringIndexOutOfBoundsException e) {
            navigator.consoleChat.addLocalMessage("string exception"+ e.toString());
            if(running) {
                disconnect();
            }
        } catch(RuntimeException e) {
            navigator.consoleChat.addLocalMessage("exception "+ e.toString());
            if(running) {
                disconnect();
            }
        } catch(Exception e) {
            navigator.consoleChat.addLocalMessage("exception "+ e.toString());
            if(running) {
                disconnect();
            }
        }
        // Reached after the loop ends normally or after any caught Exception.
        writer.disconnect();
     }
    
    /**
     * Presence without a from, or with an empty one, is ignored. For typed presence, subscribe
     * opens or reuses a chat for the sender's bare Jid and shows the request. Other types update a
     * roster item, added if missing. A sender that fails isValid goes instead to a known network
     * under the default chat domain. Untyped presence reads its status and show children.
     */
    private void handlePresence(XmlParser xml) throws XmppException, IOException {
        String from = xml.getAttribute("", "from");
        String type = xml.getAttribute("", "type");
        
        if(from == null || from.equals("")) {
            return;
        }
        
        Jid jid = new Jid(from);
        
        if(type != null && !type.equals("")) {
            if(type.equals("subscribe")) {
                // create a chat and show subscription request to user
                navigator.getOrCreateChat(jid.getBareJid(), "", false).showSubscriptionRequest();
            } else {
                if(jid.isValid()) {
                    // The return value of setPresenceType is passed on as the updated flag.
                    RosterItem item = settings.account.roster.getOrAdd(jid, true);
                    boolean updated = item.setPresenceType(type);

                    navigator.deliverPresence(item, updated);
                } else {
                    // check if in a known network and send it
                    if(from.endsWith(".im.chat.example") && ImNetworkManager.isKnownNetwork(from)) {
                        ImNetworkManager.getInstance().setPresence(from, type);
                    } 
                }
            }
            xml.skip();
        } else {
            if(jid.isValid()) {
                RosterItem item = settings.account.roster.getOrAdd(jid, true);
                String status = "";
                String show = "";
                
                while(xml.nextTag() == XmlPullParser.START_TAG) {
                    if("status".equals(xml.tagName)) {
                        status = xml.readText();
                    } else if("show".equals(xml.tagName)) {
                        show = xml.readText();
                    } else {
                        xml.skip();
                    }
                }
                
                // A presence with neither child, such as a bare presence element, means plain
                // availability, so show becomes available and status stays empty.
                if("".equals(status) && "".equals(show)) {
                    show = "available";
                }
                
                item.status = status;
                
                boolean updated = item.setShow(show);
                navigator.deliverPresence(item, updated);
            } else if(from.endsWith(".im.chat.example") && ImNetworkManager.isKnownNetwork(from)) {
                ImNetworkManager.getInstance().setPresence(from, type);
            }
        }
    }
    
    /**
     * Handles the current iq and finally expects the parser on its end tag. Errors from the
     * service host report bad postcodes, a one-time unavailable notice on code 404, failed
     * validation and invite results; errors from known networks go to the network manager. For
     * results, the first child element selects the branch.
     */
    private void handleIq(XmlParser xml) throws XmppException, IOException {
        int evt = xml.eventType;
        String tag;
        
        String from = xml.getAttribute("", "from");
        String id = xml.getAttribute("", "id");
                            
        String type = xml.getAttribute(null, "type");
        
        if(type.equals("error")) {
            if(serviceHost.equals(from)) {
                // error response from the service host
                                
                while(xml.nextTag() == XmlPullParser.START_TAG) {
                    String qt = xml.tagName;

                    if(qt.equals("error")) {
                        String code = xml.getAttribute(null, "code");
                        
                        if("badPostcode".equals(code)) {
                            navigator.locationChat.onBadPostcode();
                        } else if(serviceAvailable && "404".equals(code)) { 
                            // service is not available
                            serviceAvailable = false;
                            // serviceAvailable makes this fire once; later 404 errors fall through
                            // without notice.
                            navigator.updateChatsState(false);
                            navigator.consoleChat.addLocalMessage("Talkmesh service is not presently available. However you can continue to instant message.");
                        }
                    } else if(qt.equals("validate")) {
                        navigator.consoleChat.onValidationResult(false);
                    } else if(qt.equals("invite")) {
                        String code = xml.getAttribute(null, "code");
                        navigator.consoleChat.onInviteResult(code);
                    }

                    xml.skip();
                }
            } else {                
                if(ImNetworkManager.isKnownNetwork(from)) {
                    ImNetworkManager.getInstance().onRegisterResult(from, id, type, xml);
                } else {
                    // Errors from other senders are skipped; a userdetails child is matched but
                    // gets no action.
                    xml.nextTag();
                    evt = xml.eventType;
                    tag = xml.tagName;

                    switch(evt) {
                        case XmlPullParser.START_TAG:
                            if(tag != null) {
                                if(tag.equals("userdetails")) {
                                    // errors for user detail queries are ignored
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    xml.skip();
                    xml.nextTag();
                }
            }
        } else {
            // success
            xml.nextTag();
            evt = xml.eventType;
            tag = xml.tagName;

            switch(evt) {
                case XmlPullParser.START_TAG:
                    if(tag != null) {
                        if(tag.equals("profile")) {
                            // Profile text is shown in the sender's chat, which is created if
                            // needed.
                            navigator.getOrCreateChat(from, "", false).showProfile(xml.readText());
                            xml.nextTag();
                        } else if(tag.equals("version") && "selviren:version".equals(xml.getAttribute(null, "xmlns"))) {
                            SelvirenClient.getInstance().checkVersion(xml.getAttribute(null, "ver"), xml.getAttribute(null, "url"));
                            
                            LocationSearchScreen locationScreen = navigator.locationChat;
                            if(locationScreen != null) {
                                locationScreen.setUsePostcode("true".equals(xml.getAttribute(null, "uk")));
                            }
                            
                            String phone = xml.getAttribute(null, "phone");
                            String validate = xml.getAttribute(null, "validate");
                            if(phone != null && validate != null) {
                                navigator.consoleChat.updateMainMenu(phone.equals("true"), validate.equals("true"));
                            }
                            
                            xml.skip();
                            xml.nextTag();
                        } else if(tag.equals("userdetails")) {
                            // The female and hide attributes must be present, since equals is
                            // called on them. A photo element follows userdetails; the value
                            // NOIMAGE means none, and any other path is appended to a fixed base
                            // address.
                            navigator.getOrCreateChat(from, "", false).updateContact(
                                    xml.getAttribute(null, "female").equals("true"),
                                    xml.getAttribute(null, "age"),
                                    xml.getAttribute(null, "city"),
                                    xml.getAttribute(null, "hide").equals("true"));
                            xml.nextTag();
                            
                            xml.expect(XmlPullParser.START_TAG, null, "photo");
                            String photo = xml.readText();
                            if(photo != null && !photo.equals("NOIMAGE")) {
                                navigator.getOrCreateChat(from, "", false).setPhoto("http://www.talkmesh.example"+ photo);
                            }
                            
                            xml.nextTag();

                            xml.nextTag();
                        } else if(tag.equals("setloc")) {
                            // list of <match city region country key/> entries
                            Vector resp = new Vector();
                            // Each match becomes a ContactItem of city, region, country and key.
                            // The nextTag after each match moves past its end tag, and the one
                            // after the loop moves past setloc's end tag.
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                xml.expect(XmlPullParser.START_TAG, null, "match");
                                resp.addElement(new ContactItem(xml.getAttribute(null, "city"),
                                        xml.getAttribute(null, "region"),
                                        xml.getAttribute(null, "country"),
                                        xml.getAttribute(null, "key")));
                                
                                xml.nextTag();
                            }
                            navigator.locationChat.onLocationsFound(resp);
                            xml.nextTag();
                        } else if(tag.equals("prevloc")) {
                            // list of <loc name key/> entries
                            Vector resp = new Vector();
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                xml.expect(XmlPullParser.START_TAG, null, "loc");
                                // Previous locations carry only a name and a key, so region and
                                // country are null.
                                resp.addElement(new ContactItem(xml.getAttribute(null, "name"), null, null,
                                        xml.getAttribute(null, "key")));
                                
                                xml.nextTag();
                            }
                            navigator.locationChat.setHistory(resp);
                            xml.nextTag();
                        } else if(tag.equals("qloc")) {
                            Vector resp = new Vector();
                            RosterCache contacts = settings.account.roster;
                            // The loc attribute is read and not used.
                            xml.getAttribute(null, "loc");
                            
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                xml.expect(XmlPullParser.START_TAG, null, "match");
                                
                                // presence is split at the colon, and only a result with exactly
                                // two parts is used. For example, online:Hi gives online true and
                                // message Hi, and away:Out gives online false and message Out. A
                                // value that does not split into two parts leaves online false and
                                // message empty.
                                String presence = xml.getAttribute(null, "presence");
                                boolean online = false;
                                String message = "";
                                if(presence != null) {
                                    String[] b = StringUtil.split(presence, ":");
                                    if(b.length == 2) {
                                        if("online".equals(b[0])) {
                                            online = true;
                                        }
                                        message = b[1];
                                    }
                                }
                                String username = xml.getAttribute(null, "username");
                                String city = xml.getAttribute(null, "city");
                                
                                if(city != null) {
                                    // hide the city when it matches the selected location
                                    ListItem selected = SelvirenClient.getInstance().navigator.locationChat.selectedLocation;
                                    // The city is hidden when the selected location's detail
                                    // starts with it; for example, city Leeds and a detail
                                    // starting with Leeds give a null city.
                                    if(selected != null && selected.getDetail() != null) {
                                        String loc2 = selected.getDetail();
                                        if(loc2.startsWith(city)) {
                                            city = null;
                                        }
                                    }
                                }
                                
                                // sixd must be a decimal number; otherwise parseInt throws, and
                                // run() reports the error and disconnects. friend means the
                                // username is a key in the roster cache.
                                int sixd = Integer.parseInt(xml.getAttribute(null, "sixd"));
                                boolean fav = xml.getAttribute(null, "favourite").equals("true");
                                boolean friend = contacts.getByKey(username) != null;
                                // Search results always build the contact Jid on the default chat
                                // domain.
                                Jid j = new Jid(username +"@"+ "im.chat.example");
                                BuddyItem buddyItem = new BuddyItem(j, sixd, fav, online, message, friend, city);
                                String female = xml.getAttribute(null, "female");
                                buddyItem.setSexAge(female.equals("true"), xml.getAttribute(null, "age"));
                                
                                resp.addElement(buddyItem);
                                xml.nextTag();
                            }
                            navigator.locationChat.onPeopleFound(resp);
                            xml.nextTag();
                        } else if(tag.equals("frifav")) {
                            // Drops the indicator registered just before the
                            // friends-and-favourites request was sent after discovery.
                            BaseCanvas.unregister("frifav");
                            
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                xml.expect(XmlPullParser.START_TAG, null, "match");
                                
                                String presence = xml.getAttribute(null, "presence");
                                boolean online = false;
                                String message = null;
                                if(presence != null) {
                                    String[] b = StringUtil.split(presence, ":");
                                    if(b.length == 2) {
                                        if("online".equals(b[0])) {
                                            online = true;
                                        }
                                        message = b[1];
                                    }
                                }
                                String username = xml.getAttribute(null, "username");
                                Jid j = new Jid(username +"@"+ "im.chat.example");
                                
                                if(j.isValid()) {
                                    // Entries are added to the roster if missing, with false as
                                    // getOrAdd's second argument where presence handling passes
                                    // true. The show text is set only when the contact is online
                                    // and a message was parsed.
                                    RosterItem item = settings.account.roster.getOrAdd(j, false);
                                    item.setFriend(xml.getAttribute(null, "friend").equals("true"));
                                    item.setFavourite(xml.getAttribute(null, "favourite").equals("true"));
                                    item.setCity(xml.getAttribute(null, "city"));

                                    if(online && message != null) {
                                        item.setShow(message);
                                    }
                                }

                                xml.nextTag();
                            }
                            
                            xml.nextTag();
                        } else if(tag.equals("query") && "jabber:iq:roster".equals(xml.getAttribute(null, "xmlns"))) {
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                String qt = xml.tagName;

                                if("item".equals(qt)) {
                                    String rosterJid = xml.getAttribute(null, "jid");
                                    String rosterSubscription = xml.getAttribute(null, "subscription");
                                    String rosterAsk = xml.getAttribute(null, "ask");
                                    
                                    Jid j = new Jid(rosterJid);
                                    if(j.isValid()) {
                                        int subscription = -1;

                                        if("to".equals(rosterSubscription)) {
                                            subscription = 1;
                                        } else if("from".equals(rosterSubscription)) {
                                            subscription = 2;
                                        } else if("both".equals(rosterSubscription)) {
                                            subscription = 3;
                                        } else if("none".equals(rosterSubscription)) {
                                            subscription = 0;
                                        }
                                        
                                        boolean pending = false;
                                        if(rosterAsk != null && "subscribe".equals(rosterAsk)) {
                                            pending = true;
                                        }
                                        
                                        if(subscription != -1) {
                                            boolean updated = settings.account.roster.updateSubscription(j, subscription, pending);
                                            RosterItem item = settings.account.roster.get(j);

                                            if(updated && item != null) {
                                                navigator.deliverPresence(item, false);
                                            }
                                        }
                                        
                                        if("remove".equals(rosterSubscription)) {
                                            settings.account.roster.remove(j);
                                        }
                                    } else {
                                        if(rosterJid.endsWith(".im.chat.example")) {
                                            ImNetworkManager.getInstance().setSubscription(rosterJid, rosterSubscription);
                                        }
                                    }
                                }

                                xml.skip();
                            }
                            
                            xml.expect(XmlPullParser.END_TAG, null, "query");
                            xml.nextTag();
                        } else if(selvirenHost && tag.equals("query") && "http://jabber.org/protocol/disco#items".equals(xml.getAttribute(null, "xmlns"))) {
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                String qt = xml.tagName;

                                if("item".equals(qt)) {
                                    String discoJid = xml.getAttribute(null, "jid");
                                    String discoName = xml.getAttribute(null, "name");
                                    
                                    if(discoJid.endsWith("im.chat.example")) {
                                        if(discoName.startsWith("selviren server")) {
                                            servers.addElement(discoJid);
                                        } else if(ImNetworkManager.isKnownNetwork(discoJid)) {
                                            ImNetworkManager.getInstance().addNetwork(discoJid, discoName);
                                        }
                                    }
                                }

                                xml.skip();
                            }

                            // pick one of the discovered servers at random
                            if(servers.size() > 0) {
                                // With three servers nextInt(3) gives 0, 1 or 2. The pick happens
                                // on every such result, so serviceHost can change if discovery is
                                // answered again.
                                Random rs = new Random();
                                serviceHost = (String)servers.elementAt(rs.nextInt(servers.size()));
                                
                                // request connection settings
                                requestConnectionSettings();
                                
                                // request friends and favourites
                                BaseCanvas.register("frifav");
                                requestFriendFavourites();
                                requestPrevLoc();
                            }

                            xml.expect(XmlPullParser.END_TAG, null, "query");
                            xml.nextTag();
                        } else if(tag.equals("query") && "jabber:iq:gateway".equals(xml.getAttribute(null, "xmlns"))) {
                            // receive gateway status info
                            while(xml.nextTag() == XmlPullParser.START_TAG) {
                                String qt = xml.tagName;

                                // Only the desc text is kept, stored against the network that sent
                                // it.
                                if("desc".equals(qt)) {
                                    String text = xml.readText();
                                    ImNetworkManager.getInstance().setDescription(from, text);
                                } else {
                                    xml.skip();
                                }
                            }
                            
                            xml.expect(XmlPullParser.END_TAG, null, "query");
                            xml.nextTag();
                        } else if(tag.equals("query") && "jabber:iq:register".equals(xml.getAttribute(null, "xmlns"))) {
                            // receives a registration form response
                            
                            ImNetworkManager.getInstance().onRegisterResult(from, id, type, xml);
                            
                            // The network manager reads the query content; after that the parser
                            // is expected on the query end tag.
                            xml.expect(XmlPullParser.END_TAG, null, "query");
                            xml.nextTag();
                        } else if(tag.equals("query") && "jabber:iq:privacy".equals(xml.getAttribute(null, "xmlns"))) {
                            // receives a jabber:iq:privacy result
                            
                            privacy.handleResult(id, xml);
                            
                            // privacy.handleResult must likewise stop on the query end tag.
                            xml.expect(XmlPullParser.END_TAG, null, "query");
                            xml.nextTag();
                        } else if(tag.equals("validate")) {
                            // A validate result means success; the error form of this reply, from
                            // the service host, means failure.
                            navigator.consoleChat.onValidationResult(true);
                            
                            xml.skip();
                            xml.nextTag();
                        } else if(tag.equals("invite")) {
                            String code = xml.getAttribute(null, "code");
                            navigator.consoleChat.onInviteResult(code);
                            
                            xml.skip();
                            xml.nextTag();
                        } else {
                            xml.skip(); // orphan
                            xml.nextTag();
                        }
                    } else {
                        xml.skip();
                        xml.nextTag();
                    }
                    break;
                // An iq result with no child element is passed to onRegisterResult only when it
                // comes from a known network.
                case XmlPullParser.END_TAG: {
                    if(ImNetworkManager.isKnownNetwork(from)) {
                        ImNetworkManager.getInstance().onRegisterResult(from, id, type, xml);
                    }
                }
                    break;
            }
        }
                            
        xml.expect(XmlPullParser.END_TAG, null, "iq");
    }
    
    /**
     * Builds a Message from the attributes of the current message element, then reads children up
     * to its end tag. Body and thread text are kept, subject is read and dropped, and a
     * jabber:x:delay element supplies the timestamp. An unknown type ends handling before the
     * children are read. Messages from a known network go to the network manager; the rest are
     * shown only when addressed to our full Jid.
     */
    private void handleMessage(XmlParser xml) throws XmppException, IOException {
        String tag;
        int evt;

        Message m = new Message();
        
        // Attributes are read by index; to, from and type are used and any others ignored.
        for(int i=0; i<xml.attributeCount; i++) {
            String attrName = xml.attributeName(i);
            
            if(attrName.equals("to")) {
                m.to = new Jid(xml.attributeValue(i));
            } else if(attrName.equals("from")) {
                m.from = new Jid(xml.attributeValue(i));
            } else if(attrName.equals("type")) {
                // parseKind returns false for a type it does not accept, and the message is then
                // dropped.
                if(!m.parseKind(xml.attributeValue(i))) {
                    // unknown message kind
                    return;
                }
            }
        }
                            
        // body, subject and thread as part of the same message
        boolean inMessage = true;
        while(inMessage) {
            xml.nextTag();
            evt = xml.eventType;
            tag = xml.tagName;

            switch(evt) {
                case XmlPullParser.START_TAG:
                    if(tag.equals("body")) {
                        m.body = xml.readText();
                    } else if(tag.equals("subject")) {
                        xml.readText(); // subject is ignored
                    } else if(tag.equals("thread")) {
                        m.thread = xml.readText();
                    } else if(tag.equals("x") && "jabber:x:delay".equals(xml.getAttribute(null, "xmlns"))) {
                        m.timestamp = xml.getAttribute(null, "stamp");
                    } else {
                        xml.skip();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if(tag.equals("message")) {
                        // end of loop
                        inMessage = false;
                    }
                    break;
            }
        }
        
        {
            
            // m.from must have been set by a from attribute before this point.
            String networkId = m.from.getFullJid();
            if(ImNetworkManager.isKnownNetwork(networkId)) {
                ImNetworkManager.getInstance().onMessage(m);
                return;
            }
            
            if(fullJid.matchesIgnoreCase(m.to)) {
                // A sender without a node part is shown both as an alert and in the console.
                if(m.from.node == null) {
                    String msg = m.from.getBareJid() +":"+ m.body;
                    Alert alert = new Alert("Message", msg, null, AlertType.INFO);
                    navigator.consoleChat.addRemoteMessage(msg);
                    navigator.showAlertOn(null, alert);
                } else if(m.kind == Message.error) {
                    // we received an error
                    navigator.getOrCreateChat(m.from.getBareJid(), m.thread, false).addLocalMessage("Message bounced by server. (maybe "+ m.from.node +" is offline)");
                    return;
                } else {
                    // Delayed messages keep their original time through formatStamp; others are
                    // added as new.
                    if(m.timestamp != null) {
                        navigator.getOrCreateChat(m.from.getBareJid(), m.thread, false).addMessage(m.body, m.formatStamp());
                    } else {
                        navigator.getOrCreateChat(m.from.getBareJid(), m.thread, false).addNewMessage(m.body);
                    }
                }
            }
        }
    }
    
    /**
     * Passes caller-built XML through send(), so it is logged and BOSH-wrapped like everything
     * else; nothing is escaped here.
     */
    public final void sendRaw(String msg) {
        send(msg);
    }
    
    /**
     * Returns false without sending for an invalid Jid. Otherwise a chat message from our full Jid
     * is sent. If the recipient is a roster contact on the default server and is not online, the
     * same text also goes through the service as an offline message.
     */
    public final boolean sendMessage(Jid to, String threadId, String body) {
        if(to.isValid()) {
            
            Message m = new Message();
            m.to = to;
            m.from = fullJid;
            m.body = body;
            m.thread = threadId;
            m.kind = Message.chat;

		    String xml = buildMessageXml(m);
            send(xml);
            
            RosterItem item = settings.account.roster.get(to);
            
            // Contacts missing from the roster never get the offline copy.
            if(item != null && to.isDefaultServer() && !item.online) {
                // default server, send offline message using service
                sendOfflineMessage(to, threadId, body);
            }
            
            return true;
        }
        return false;
    }
    
    /**
     * Offline copy query to serviceHost: dst is the recipient's node only, the thread id is
     * escaped and left empty when null, and the escaped body goes in a message element.
     */
    private void sendOfflineMessage(Jid to, String threadId, String body) {
        StringBuffer buf = new StringBuffer();
        
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:offline' dst=\"");
        buf.append(to.node);
        buf.append("\" threadId=\"");
        if(threadId != null) {
            buf.append(escapeAttribute(threadId));
        }
        buf.append("\"><message>");
        buf.append(StringUtil.escapeXml(body));
        buf.append("</message></query></iq>");

        send(buf.toString());
    }
    
    /**
     * Profile requests for invalid Jids are dropped; the profile branch of handleIq shows the
     * reply.
     */
    public final void requestProfile(Jid target) {    
        if(target.isValid()) {
            StringBuffer buf = new StringBuffer();
            buf.append("<iq to=\"" + serviceHost +"\" from=\"");
            buf.append(fullJid.getFullJid());
            buf.append("\" type=\"get\"><query xmlns='selviren:profile' target=\"");
            buf.append(target.getFullJid());
            buf.append("\"/></iq>");

            send(buf.toString());
        }
    }
    
    /**
     * A prevloc reply is read by the matching branch of handleIq and becomes the location history.
     */
    private void requestPrevLoc() {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:prevloc'/></iq>");

        send(buf.toString());
    }
    
    /**
     * Tells the service how this session connects: contype is soc without a proxy, proxy with a
     * proxy but no polling, and poll otherwise. The device id comes from an application property
     * and is empty when unset. The same choice, as so, pb or pp, is also reported by an HTTP
     * request with this session as its callback.
     */
    private void requestConnectionSettings() {    
        String wurfl = SelvirenClient.getInstance().getAppProperty("WURFL-Device-ID");
        if(wurfl == null) {
            wurfl = "";
        }
        
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:conset' wurfl=\"");
        buf.append(wurfl);
        buf.append("\" contype=\"");
        
        // The proxy and polling flags are read from settings here, not from the session's own
        // polling field.
        if(!settings.config.proxy) {
            buf.append("soc\"");
        } else if(settings.config.proxy && !settings.config.polling) {
            buf.append("proxy\"");
        } else {
            buf.append("poll\"");
        }

        buf.append("/></iq>");

        send(buf.toString());
        
        if(!settings.config.proxy) {
            writer.send(new HttpRequest("http://im.talkmesh.example/successNet?con=so&wurfl="+ wurfl, this));
        } else if(settings.config.proxy && !settings.config.polling) {
            writer.send(new HttpRequest("http://im.talkmesh.example/successNet?con=pb&wurfl="+ wurfl, this));
        } else {
            writer.send(new HttpRequest("http://im.talkmesh.example/successNet?con=pp&wurfl="+ wurfl, this));
        }
    }
    
    /**
     * Callbacks for the HTTP connection report; its reply and errors are not acted on.
     */
    public final void onError(String msg) {
    }
    
    public final void onData(byte[] data) {
    }
    
    /**
     * A frifav reply is read by the matching branch of handleIq, which also clears the indicator
     * registered before this call.
     */
    private void requestFriendFavourites() {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:frifav'/></iq>");

        send(buf.toString());
    }
    
    /**
     * Sent to the default chat domain itself rather than serviceHost, because this query is what
     * finds the service servers.
     */
    private void requestDiscoItems() {
        StringBuffer buf = new StringBuffer();
        buf.append("<iq from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" to=\"");
        buf.append("im.chat.example");
        buf.append("\" type=\"get\" id=\"i1\"><query xmlns=\"http://jabber.org/protocol/disco#items\"/></iq>");

        send(buf.toString());
    }
    
    /**
     * Has no to attribute, so the server answers for our own account; the roster branch of
     * handleIq reads the reply.
     */
    private void requestRoster() {
        StringBuffer buf = new StringBuffer();
        buf.append("<iq from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\" id=\"r_1\"><query xmlns=\"jabber:iq:roster\"/></iq>");

        send(buf.toString());
    }
    
    /**
     * Asks for the contact's presence; dropped for an invalid Jid.
     */
    public final void subscribe(Jid to) {
        if(to.isValid()) {
            StringBuffer buf = new StringBuffer();
            buf.append("<presence to=\"");
            buf.append(to.getFullJid());
            buf.append("\" type=\"subscribe\"/>");

            send(buf.toString());
        }
    }
    
    /**
     * Cancels our subscription to the contact; dropped for an invalid Jid.
     */
    public final void unsubscribe(Jid to) {
        if(to.isValid()) {
            StringBuffer buf = new StringBuffer();
            buf.append("<presence to=\"");
            buf.append(to.getFullJid());
            buf.append("\" type=\"unsubscribe\"/>");

            send(buf.toString());
        }
    }
    
    /**
     * Grants a pending request shown by handlePresence; dropped for an invalid Jid.
     */
    public final void acceptSubscription(Jid to) {
        if(to.isValid()) {
            StringBuffer buf = new StringBuffer();
            buf.append("<presence to=\"");
            buf.append(to.getFullJid());
            buf.append("\" type=\"subscribed\"/>");

            send(buf.toString());
        }
    }
    
    /**
     * Refuses a pending request; dropped for an invalid Jid.
     */
    public final void rejectSubscription(Jid to) {
        if(to.isValid()) {
            StringBuffer buf = new StringBuffer();
            buf.append("<presence to=\"");
            buf.append(to.getFullJid());
            buf.append("\" type=\"unsubscribed\"/>");

            send(buf.toString());
        }
    }
    
    /**
     * A userdetails reply is read in handleIq, which also expects the photo element after it.
     */
    public final void requestUserDetails(Jid target) {    
        if(target.isValid()) {
            StringBuffer buf = new StringBuffer();
            buf.append("<iq to=\"" + serviceHost +"\" from=\"");
            buf.append(fullJid.getFullJid());
            buf.append("\" type=\"get\"><query xmlns='selviren:userdetails' target=\"");
            buf.append(target.getFullJid());
            buf.append("\"/></iq>");

            send(buf.toString());
        }
    }
    
    /**
     * City, region and country are escaped; a setloc reply is read by the matching branch of
     * handleIq.
     */
    public final void setLocation(String city, String region, String country) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:setloc' city=\"");
        buf.append(escapeAttribute(city));
        buf.append("\" region=\"");
        buf.append(escapeAttribute(region));
        buf.append("\" country=\"");
        buf.append(escapeAttribute(country));
        buf.append("\"/></iq>");

        send(buf.toString());
    }
    
    
    /**
     * The postcode is escaped; a badPostcode error code from the service host is reported by
     * handleIq.
     */
    public final void queryPostcode(String postcode) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:qpostcode' postcode=\"");
        buf.append(escapeAttribute(postcode));
        buf.append("\"/></iq>");

        send(buf.toString());
    }
    
    /**
     * The location key is escaped and sent as key; a qloc reply is turned into people results by
     * handleIq.
     */
    public final void queryLocation(String location) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:qloc' key=\"");
        buf.append(escapeAttribute(location));
        buf.append("\"/></iq>");

        send(buf.toString());
    }
    
    /**
     * Serialises a message with an escaped body and thread; the thread element is left out when
     * the thread is an empty string.
     */
    private static String buildMessageXml(Message message) {
		StringBuffer buf = new StringBuffer();
		
		buf.append("<message to=\"");
		buf.append(message.to.getFullJid());
		buf.append("\" from=\"");
		buf.append(message.from.getFullJid());
		buf.append("\" type=\"");
		buf.append(message.kindName());
		buf.append("\"><body>");
        buf.append(StringUtil.escapeXml(message.body));
		buf.append("</body>");
		if(!message.thread.equals("")) {
			buf.append("<thread>");
			buf.append(StringUtil.escapeXml(message.thread));
			buf.append("</thread>");
		}
		buf.append("</message>");
		return buf.toString();
	}
    
    /**
     * Escapes the five XML special characters, so the text fits in either quote style; null is
     * returned as is. For example, Tom's "A&B" becomes Tom&apos;s &quot;A&amp;B&quot;.
     */
    private static String escapeAttribute(String s) {
        if(s == null) {
            return s;
        }
        StringBuffer buf = new StringBuffer(s.length());
        for(int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&apos;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
    
    /**
     * Sends the sign-up form from the anonymous session. The from is boundJid, so state 11 must
     * have run first. Text fields are escaped, the gender and sexuality codes are written as
     * returned, and the date of birth is sent as milliseconds since the epoch. State 12 reads the
     * reply and reports errors on this form.
     */
    public final void register(SignupForm form) {
        signupForm = form;
        
        StringBuffer buff = new StringBuffer();
            buff.append("<iq to=\"")
                .append(serviceHost)
                .append("\" type='get' id='reg1' from='")
                .append(boundJid.getFullJid())
                .append("'>")
                .append("<query xmlns='jabber:iq:register' username=\"")
                .append(escapeAttribute(form.getUsername()))
                .append("\" ")
                .append("password=\"")
                    .append(escapeAttribute(form.getPassword()))
                    .append("\" ")
                .append("mobile=\"")
                .append(escapeAttribute(form.getMobile()))
                .append("\" ")
                .append("gender=\"")
                .append(form.getGenderCode())
                .append("\" ")
                .append("sexuality=\"")
                .append(form.getSexualityCode())
                .append("\" ")
                .append("dob=\"")
                .append(form.getDateOfBirth().getTime())
                .append("\" ")
                .append("email=\"")
                .append(escapeAttribute(form.getEmail()))
                .append("\" ")
                .append("/></iq>");

        send(buff.toString());
    }
    
    /**
     * Sets hide or unhide for a contact through the service action query.
     */
    public final void setHidden(Jid target, boolean hidden) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:maction' target=\"");
        buf.append(target.getFullJid());
        buf.append("\" action=\""+ (hidden ? "hide" : "unhide") +"\"/></iq>");

        send(buf.toString());
    }

    
    /**
     * Blocking is applied in two places, the service action and the privacy list.
     */
    public final void blockContact(Jid target) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:maction' target=\"");
        buf.append(target.getFullJid());
        buf.append("\" action=\"block\"/></iq>");

        send(buf.toString());
        privacy.deny(target);
    }
    
    /**
     * Reverses blockContact in both places.
     */
    public final void unblockContact(Jid target) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:maction' target=\"");
        buf.append(target.getFullJid());
        buf.append("\" action=\"unblock\"/></iq>");

        send(buf.toString());
        privacy.allow(target);
    }
    
    /**
     * Asks a network for its description; gw is escaped because it sits in a single-quoted
     * attribute, and handleIq stores the desc reply per network.
     */
    public final void requestGateway(String gw) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq type='get' id='gate1' to='");
        buf.append(escapeAttribute(gw));
        buf.append("' from='");
        buf.append(fullJid.getFullJid());
        buf.append("'><query xmlns='jabber:iq:gateway'/></iq>");

        send(buf.toString());
    }
    
    /**
     * The code is escaped; a validate result reports success and a validate error from the service
     * host reports failure.
     */
    public final void validate(String code) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:validate' key=\"");
        buf.append(escapeAttribute(code));
        buf.append("\"/></iq>");

        send(buf.toString());
    }
    
    /**
     * Invite replies, whether result or error, carry a code attribute that handleIq passes to
     * onInviteResult.
     */
    public final void inviteByEmail(String email) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:invite' email=\"");
        buf.append(escapeAttribute(email));
        buf.append("\"/></iq>");

        send(buf.toString());
    }
    
    /**
     * Same query as inviteByEmail, with a phone attribute instead.
     */
    public final void inviteByPhone(String phone) {    
        StringBuffer buf = new StringBuffer();
        buf.append("<iq to=\"" + serviceHost +"\" from=\"");
        buf.append(fullJid.getFullJid());
        buf.append("\" type=\"get\"><query xmlns='selviren:invite' phone=\"");
        buf.append(escapeAttribute(phone));
        buf.append("\"/></iq>");

        send(buf.toString());
    }
    
    /**
     * Answered from the privacy manager's state.
     */
    public final boolean isBlocked(Jid target) {
        return privacy.isBlocked(target);
    }
}
