// Stands in for the selviren chat server, which can't be had: one process with its XMPP server
// (port 5222), network-test socket (5000) and web host (80), working on the accounts and places of
// stubs/seed.txt. Written from what the client sends and expects.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

/**
 * The server's state and the routing between accounts: messages (offline store, bounces),
 * presence, subscriptions, roster pushes and privacy. Every change to the state is made holding
 * this object's lock, so a test in the same JVM reads it under {@code synchronized (server)}.
 */
public final class StubServer {
    public static final String DOMAIN = "im.chat.example";
    public static final String SERVICE = "service.im.chat.example";
    /** The IM gateways: JID and network name. */
    public static final String[][] GATEWAYS = {
        {"msn.im.chat.example", "MSN"}, {"yahoo.im.chat.example", "Yahoo"}, {"icq.im.chat.example", "ICQ"}};

    /** One member account; keyed in {@link #accounts} by bare JID. */
    public static final class Account {
        public final String node, domain;
        public String password, sex = "m", sexuality = "s", mobile = "", email = "", profile = "";
        /** The validation code "sent" by SMS and not yet entered, or null. */
        public String code;
        /** File name of the photo in stubs/, or null. */
        public String photo;
        /** Key of the current place, or null; earlier places, newest first. */
        public String location;
        public final List<String> history = new ArrayList<>();
        public long dob;
        public boolean validated;
        public final Map<String, Contact> roster = new LinkedHashMap<>();
        public final Set<String> favourites = new LinkedHashSet<>();
        /** Bare JIDs whose subscribe waits for this account's answer. */
        public final Set<String> pendingIn = new LinkedHashSet<>();
        /** Bare JIDs this account hides its location from, and those it blocked (maction). */
        public final Set<String> hiddenFrom = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        public final List<Xml> offline = new ArrayList<>();
        /** Privacy lists: name to its item elements, by order. */
        public final Map<String, List<Xml>> privacyLists = new LinkedHashMap<>();
        public String activeList, defaultList;
        /** Gateway JID to this account's name at that network. */
        public final Map<String, String> gateways = new LinkedHashMap<>();

        public Account(String node, String domain, String password) {
            this.node = node;
            this.domain = domain;
            this.password = password;
        }

        public String jid() {
            return node + "@" + domain;
        }

        public int age() {
            LocalDate born = Instant.ofEpochMilli(dob).atZone(ZoneId.systemDefault()).toLocalDate();
            return Period.between(born, LocalDate.now()).getYears();
        }
    }

    /** A roster entry: to = the owner sees the contact's presence, from = the contact sees the owner's. */
    public static final class Contact {
        public boolean to, from, ask;

        public String subscription() {
            return to ? (from ? "both" : "to") : (from ? "from" : "none");
        }
    }

    public static final class Place {
        public final String key, city, region, country;
        public final List<String> postcodes = new ArrayList<>();

        public Place(String key, String city, String region, String country) {
            this.key = key;
            this.city = city;
            this.region = region;
            this.country = country;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Place> places = new LinkedHashMap<>();
    /** Pending invites: "phone:NUMBER" or "email:ADDRESS" to the inviter's bare JID. */
    public final Map<String, String> invites = new LinkedHashMap<>();
    /** Open streams (TCP and HTTP binding), logged in or not. */
    public final List<XmppConnection> sessions = new ArrayList<>();
    /** Every stanza received from a client, as XML text. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The con value of each /successNet request (so, pb, pp). */
    public final List<String> connectionKinds = Collections.synchronizedList(new ArrayList<>());
    /** SMS and mails "sent": "sms NUMBER TEXT" or "mail ADDRESS TEXT". */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    final Path dir = Paths.get(System.getProperty("stub.dir", "stubs"));
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();
    private int anonymous;
    private ServerSocket xmppSocket, testSocket;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("selviren stand-in running: XMPP 5222, network test 5000, HTTP 80");
        Thread.currentThread().join();
    }

    /** Reads the seed data and binds XMPP 5222, the network-test socket 5000 and HTTP 80. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        s.load(s.dir.resolve("seed.txt"));
        s.xmppSocket = listen(5222);
        s.testSocket = listen(5000);
        s.http = HttpStub.start(s);
        s.pool.execute(() -> s.accept(s.xmppSocket, true));
        s.pool.execute(() -> s.accept(s.testSocket, false));
        s.timer.scheduleWithFixedDelay(s::dropIdleBindings, 10, 10, TimeUnit.SECONDS);
        return s;
    }

    /** Closes the listeners and every session, so that a later start() can bind again. */
    public void stop() {
        try {
            xmppSocket.close();
            testSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        http.stop(0);
        timer.shutdownNow();
        synchronized (this) {
            for (XmppConnection c : new ArrayList<>(sessions)) {
                c.close();
            }
        }
        pool.shutdownNow();
    }

    /** The account for a name in im.chat.example or a bare JID, or null. */
    public synchronized Account account(String user) {
        String jid = user.toLowerCase();
        return accounts.get(jid.indexOf('@') < 0 ? jid + "@" + DOMAIN : jid);
    }

    /** The validation code waiting for that account's phone, or null. */
    public synchronized String validationCode(String user) {
        Account a = account(user);
        return a == null ? null : a.code;
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        return ss;
    }

    private void accept(ServerSocket ss, boolean xmpp) {
        while (!ss.isClosed()) {
            try {
                Socket so = ss.accept();
                if (xmpp) {
                    XmppConnection c = new XmppConnection(this, so);
                    synchronized (this) {
                        sessions.add(c);
                    }
                    pool.execute(c);
                } else {
                    pool.execute(() -> answerLine(so));
                }
            } catch (IOException e) {
                // listener closed
            }
        }
    }

    /** The network-test socket: answers the line the client sends with the same line. */
    private static void answerLine(Socket so) {
        try (Socket s = so) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line != null) {
                OutputStream out = s.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the tester went away
        }
    }

    /** Ends HTTP-binding sessions that sent nothing for a minute (the client polls every 5 s). */
    private synchronized void dropIdleBindings() {
        long now = System.currentTimeMillis();
        for (XmppConnection c : new ArrayList<>(sessions)) {
            if (c.sid != null && now - c.lastSeen > 60000) {
                c.close();
            }
        }
    }

    // ---- seed data

    private void load(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            String kind = line.substring(0, sp);
            String[] f = line.substring(sp + 1).split("\\|", -1);
            switch (kind) {
                case "account": {
                    Account a = new Account(f[0], DOMAIN, f[1]);
                    a.sex = f[2];
                    a.dob = LocalDate.parse(f[3]).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    a.mobile = f[4];
                    a.validated = f[5].equals("yes");
                    a.code = dash(f[6]);
                    a.email = f[7];
                    a.photo = dash(f[8]);
                    a.location = dash(f[9]);
                    if (a.location != null) {
                        a.history.add(a.location);
                    }
                    accounts.put(a.jid(), a);
                    break;
                }
                case "profile":
                    account(f[0]).profile = f[1];
                    break;
                case "roster": {
                    Contact c = new Contact();
                    c.to = f[2].equals("to") || f[2].equals("both");
                    c.from = f[2].equals("from") || f[2].equals("both");
                    c.ask = f[3].equals("subscribe");
                    String contact = account(f[1]).jid();
                    account(f[0]).roster.put(contact, c);
                    if (c.ask) {
                        account(f[1]).pendingIn.add(account(f[0]).jid());
                    }
                    break;
                }
                case "favourite":
                    account(f[0]).favourites.add(account(f[1]).jid());
                    break;
                case "place": {
                    Place p = new Place(f[0], f[1], f[2], f[3]);
                    for (String pc : f[4].trim().split("\\s+")) {
                        if (!pc.isEmpty()) {
                            p.postcodes.add(pc);
                        }
                    }
                    places.put(p.key, p);
                    break;
                }
                default:
                    throw new IOException("seed.txt: unknown line " + line);
            }
        }
    }

    private static String dash(String s) {
        return s.equals("-") ? null : s;
    }

    // ---- helpers

    synchronized String newId() {
        return Long.toHexString(random.nextLong() & 0xffffffffffL);
    }

    synchronized String newCode() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    synchronized int nextAnonymous() {
        return ++anonymous;
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** jabber:x:delay's stamp, UTC. */
    static String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String gatewayName(String jid) {
        for (String[] g : GATEWAYS) {
            if (g[0].equalsIgnoreCase(jid)) {
                return g[1];
            }
        }
        return null;
    }

    void sms(String mobile, String text) {
        System.out.println("SMS to " + mobile + ": " + text);
        outbox.add("sms " + mobile + " " + text);
    }

    void mail(String address, String text) {
        System.out.println("Mail to " + address + ": " + text);
        outbox.add("mail " + address + " " + text);
    }

    Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** The sessions of the account that sent their presence. */
    List<XmppConnection> available(Account a) {
        List<XmppConnection> l = new ArrayList<>();
        for (XmppConnection c : sessions) {
            if (c.account == a && c.available && !c.closed) {
                l.add(c);
            }
        }
        return l;
    }

    /**
     * Whether the owner keeps stanzas of that kind (message, presence-in, presence-out) from the
     * other bare JID: blocked by maction, or denied by the active (else default) privacy list.
     */
    boolean denies(Account owner, String other, String kind) {
        if (owner.blocked.contains(other)) {
            return true;
        }
        String name = owner.activeList != null ? owner.activeList : owner.defaultList;
        List<Xml> items = name == null ? null : owner.privacyLists.get(name);
        if (items == null) {
            return false;
        }
        String domain = other.substring(other.indexOf('@') + 1);
        for (Xml it : items) {
            if (!it.children.isEmpty() && it.child(kind) == null) {
                continue;
            }
            String type = it.attr("type"), value = it.attr("value");
            if (type == null || ("jid".equals(type) && value != null
                    && (bare(value).equals(other) || value.equalsIgnoreCase(domain)))) {
                return "deny".equals(it.attr("action"));
            }
        }
        return false;
    }

    // ---- presence

    Xml presence(XmppConnection from, String type, String to) {
        Xml p = Xml.el("presence", "from", from.fullJid, "to", to, "type", type);
        if (type == null) {
            if (!from.show.isEmpty()) {
                p.add(Xml.el("show").text(from.show));
            }
            if (!from.status.isEmpty()) {
                p.add(Xml.el("status").text(from.status));
            }
        }
        return p;
    }

    /** Sends the session's presence (type null = available) to the contacts that see it. */
    void broadcast(XmppConnection c, String type) {
        Account a = c.account;
        for (Map.Entry<String, Contact> e : a.roster.entrySet()) {
            Account o = accounts.get(e.getKey());
            if (o != null && e.getValue().from && !denies(a, o.jid(), "presence-out") && !denies(o, a.jid(), "presence-in")) {
                for (XmppConnection s : available(o)) {
                    s.send(presence(c, type, s.fullJid));
                }
            }
        }
    }

    /** Sends the presence of each available session of one account to those of another. */
    void showPresence(Account from, Account to, String type) {
        if (denies(from, to.jid(), "presence-out") || denies(to, from.jid(), "presence-in")) {
            return;
        }
        for (XmppConnection s : available(from)) {
            for (XmppConnection t : available(to)) {
                t.send(presence(s, type, t.fullJid));
            }
        }
    }

    /** First presence of a session: contacts' presence, gateways, waiting requests, offline messages. */
    void initialPresence(XmppConnection c) {
        Account a = c.account;
        for (Map.Entry<String, Contact> e : a.roster.entrySet()) {
            Account o = accounts.get(e.getKey());
            if (o != null && e.getValue().to && !denies(o, a.jid(), "presence-out") && !denies(a, o.jid(), "presence-in")) {
                for (XmppConnection s : available(o)) {
                    c.send(presence(s, null, c.fullJid));
                }
            }
        }
        for (String gw : a.gateways.keySet()) {
            c.send(Xml.el("presence", "from", gw, "to", c.fullJid));
        }
        for (String p : a.pendingIn) {
            c.send(Xml.el("presence", "type", "subscribe", "from", p, "to", c.fullJid));
        }
        for (Xml m : a.offline) {
            c.send(m.set("to", c.fullJid));
        }
        a.offline.clear();
    }

    // ---- roster and subscriptions

    Xml rosterItem(String jid, Contact c) {
        int at = jid.indexOf('@');
        return Xml.el("item", "jid", jid, "name", at < 0 ? gatewayName(jid) : jid.substring(0, at),
                "subscription", c == null ? "remove" : c.subscription(), "ask", c != null && c.ask ? "subscribe" : null);
    }

    /** Pushes the entry (null: removed) to the account's logged-in sessions. */
    void pushRoster(Account a, String jid, Contact c) {
        for (XmppConnection s : sessions) {
            if (s.account == a && !s.closed) {
                s.send(Xml.el("iq", "type", "set", "id", "push" + newId(), "from", a.jid(), "to", s.fullJid)
                        .add(Xml.el("query", "xmlns", "jabber:iq:roster").add(rosterItem(jid, c))));
            }
        }
    }

    private Contact entry(Account a, String jid) {
        return a.roster.computeIfAbsent(jid, k -> new Contact());
    }

    private void forward(Account to, String type, String from) {
        if (!denies(to, from, "presence-in")) {
            for (XmppConnection s : available(to)) {
                s.send(Xml.el("presence", "type", type, "from", from, "to", s.fullJid));
            }
        }
    }

    /** A subscription presence from account a to the bare JID b: both rosters change, b is told. */
    void subscription(Account a, String type, String b) {
        Account o = accounts.get(b);
        String me = a.jid();
        Contact c = entry(a, b);
        switch (type) {
            case "subscribe":
                if (o != null && o.roster.containsKey(me) && o.roster.get(me).from) {
                    // already allowed: answered at once
                    c.to = true;
                    c.ask = false;
                    pushRoster(a, b, c);
                    forward(a, "subscribed", b);
                    showPresence(o, a, null);
                    return;
                }
                c.ask = true;
                pushRoster(a, b, c);
                if (o != null) {
                    o.pendingIn.add(me);
                    forward(o, "subscribe", me);
                }
                break;
            case "subscribed":
                c.from = true;
                a.pendingIn.remove(b);
                pushRoster(a, b, c);
                if (o != null) {
                    Contact oc = entry(o, me);
                    oc.to = true;
                    oc.ask = false;
                    pushRoster(o, me, oc);
                    forward(o, "subscribed", me);
                    showPresence(a, o, null);
                }
                break;
            case "unsubscribed":
                c.from = false;
                a.pendingIn.remove(b);
                pushRoster(a, b, c);
                if (o != null) {
                    Contact oc = entry(o, me);
                    oc.to = false;
                    oc.ask = false;
                    pushRoster(o, me, oc);
                    forward(o, "unsubscribed", me);
                    showPresence(a, o, "unavailable");
                }
                break;
            case "unsubscribe":
                c.to = false;
                c.ask = false;
                pushRoster(a, b, c);
                if (o != null) {
                    Contact oc = entry(o, me);
                    oc.from = false;
                    o.pendingIn.remove(me);
                    pushRoster(o, me, oc);
                    forward(o, "unsubscribe", me);
                    showPresence(o, a, "unavailable");
                }
                break;
            default:
        }
    }

    /** Both see each other (an accepted invite of a member). */
    void makeFriends(Account a, Account b) {
        for (Account[] p : new Account[][] {{a, b}, {b, a}}) {
            Contact c = entry(p[0], p[1].jid());
            c.to = c.from = true;
            c.ask = false;
            p[0].pendingIn.remove(p[1].jid());
            pushRoster(p[0], p[1].jid(), c);
            showPresence(p[1], p[0], null);
        }
    }

    // ---- messages

    /** Routes a message from a logged-in session: to the account, its offline store, or back. */
    void message(XmppConnection c, Xml m) {
        String to = m.attr("to");
        if (to == null || to.indexOf('@') < 0) {
            return;
        }
        String bareTo = bare(to), node = bareTo.substring(0, bareTo.indexOf('@'));
        String domain = bareTo.substring(bareTo.indexOf('@') + 1);
        Account target = null;
        String resource = to.indexOf('/') < 0 ? null : to.substring(to.indexOf('/') + 1);
        m.set("from", c.fullJid);
        if (gatewayName(domain) != null) {
            // a network user: the local account registered there under that name, from the
            // sender's own name there
            for (Account o : accounts.values()) {
                if (node.equalsIgnoreCase(o.gateways.get(domain))) {
                    target = o;
                }
            }
            String mine = c.account.gateways.get(domain);
            if (mine == null) {
                target = null;
            } else {
                m.set("from", mine + "@" + domain);
            }
            resource = null;
        } else {
            target = accounts.get(bareTo);
        }
        if (target == null) {
            Xml b = Xml.el("message", "type", "error", "from", to, "to", c.fullJid);
            for (Xml x : m.children) {
                if (x.name.equals("body") || x.name.equals("thread")) {
                    b.add(x);
                }
            }
            c.send(b.add(Xml.el("error", "code", "404", "type", "cancel")
                    .add(Xml.el("item-not-found", "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas"))));
            return;
        }
        if (denies(target, bare(m.attr("from")), "message")) {
            return;
        }
        List<XmppConnection> to2 = available(target);
        if (to2.isEmpty()) {
            m.set("to", target.jid());
            m.add(Xml.el("x", "xmlns", "jabber:x:delay", "stamp", stamp()));
            target.offline.add(m);
            return;
        }
        for (XmppConnection s : to2) {
            if (resource != null && s.fullJid.equalsIgnoreCase(bareTo + "/" + resource)) {
                to2 = Collections.singletonList(s);
            }
        }
        for (XmppConnection s : to2) {
            s.send(m.set("to", s.fullJid));
        }
    }
}
