// Part of the stand-in for the selviren chat server (stubs/): one client stream, over TCP (port
// 5222) or the HTTP binding; login (XEP-0078 legacy auth, SASL ANONYMOUS + bind), in-band
// registration (XEP-0077), roster, privacy lists (jabber:iq:privacy), disco items, presence.
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import stub.StubServer.Account;
import stub.StubServer.Contact;

/**
 * One stream. Stanzas are handled holding the server's lock; what the session is sent goes to
 * its socket, or (HTTP binding) waits in a queue for the answer to the client's next request.
 */
public final class XmppConnection implements Runnable {
    static final String NS_STREAM = "http://etherx.jabber.org/streams";
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    final StubServer server;
    private final Socket socket;
    private OutputStream out;
    private final StringBuilder queue = new StringBuilder();
    /** HTTP binding: the session id (null on TCP), the last request id handled, the last request's time. */
    final String sid;
    long lastRid, lastSeen = System.currentTimeMillis();

    public String domain = StubServer.DOMAIN, streamId, fullJid;
    /** The logged-in account; null before login and for an anonymous (signup) session. */
    public Account account;
    public boolean anonymous, available, closed;
    String show = "", status = "";

    /** A TCP stream. */
    XmppConnection(StubServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
        this.sid = null;
    }

    /** An HTTP-binding session, created by the body that has no sid. */
    XmppConnection(StubServer server, String to, long rid) {
        this.server = server;
        this.socket = null;
        this.sid = server.newId();
        this.lastRid = rid;
        if (to != null) {
            domain = to.toLowerCase();
        }
        streamId = server.newId();
    }

    public void run() {
        try {
            out = socket.getOutputStream();
            XmlPullParser p = Xml.parser();
            p.setInput(socket.getInputStream(), "UTF-8");
            while (true) {
                int ev = p.next();
                if (ev == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (ev == XmlPullParser.END_TAG && p.getName().equals("stream:stream")) {
                    write("</stream:stream>");
                    break;
                }
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                if (p.getName().equals("stream:stream")) {
                    // a new stream, or its restart after SASL
                    synchronized (server) {
                        open(p.getAttributeValue(null, "to"), p.getAttributeValue(null, "version"));
                    }
                    continue;
                }
                Xml e = Xml.read(p);
                synchronized (server) {
                    handle(e);
                }
            }
        } catch (Exception e) {
            // the client went away
        }
        synchronized (server) {
            close();
        }
    }

    private void open(String to, String version) {
        if (to != null) {
            domain = to.toLowerCase();
        }
        streamId = server.newId();
        boolean v10 = "1.0".equals(version);
        write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='" + NS_STREAM + "' id='"
                + streamId + "' from='" + Xml.esc(domain) + "'" + (v10 ? " version='1.0'>" : ">"));
        if (v10) {
            send(features("stream"));
        }
    }

    /** Stream features under that prefix: bind after SASL, else SASL ANONYMOUS, iq-auth, iq-register. */
    Xml features(String prefix) {
        Xml f = new Xml(prefix + ":features");
        if (prefix.equals("xn0")) {
            f.set("xmlns:xn0", NS_STREAM);
        }
        if (anonymous) {
            return f.add(Xml.el("bind", "xmlns", NS_BIND));
        }
        return f.add(Xml.el("mechanisms", "xmlns", NS_SASL).add(Xml.el("mechanism").text("ANONYMOUS")))
                .add(Xml.el("auth", "xmlns", "http://jabber.org/features/iq-auth"))
                .add(Xml.el("register", "xmlns", "http://jabber.org/features/iq-register"));
    }

    // ---- output

    void send(Xml e) {
        write(e.toString());
    }

    private void write(String s) {
        if (closed) {
            return;
        }
        if (sid != null) {
            queue.append(s);
            return;
        }
        try {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
                // gone already
            }
        }
    }

    /** HTTP binding: what waits for the session, emptied. */
    String take() {
        String s = queue.toString();
        queue.setLength(0);
        return s;
    }

    synchronized void waitTurn(long rid) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (rid > lastRid + 1 && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    synchronized void done(long rid) {
        lastRid = Math.max(lastRid, rid);
        notifyAll();
    }

    /** Ends the session: its contacts see it go, its socket closes. */
    void close() {
        if (closed) {
            return;
        }
        if (available) {
            server.broadcast(this, "unavailable");
            available = false;
        }
        closed = true;
        server.sessions.remove(this);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // gone already
            }
        }
    }

    // ---- input

    void handle(Xml e) {
        server.received.add(e.toString());
        switch (e.name) {
            case "iq":
                iq(e);
                break;
            case "message":
                if (account != null) {
                    server.message(this, e);
                }
                break;
            case "presence":
                if (account != null) {
                    presence(e);
                }
                break;
            case "auth":
                if (account == null && !anonymous && "ANONYMOUS".equals(e.attr("mechanism"))) {
                    anonymous = true;
                    // the HTTP binding restarts the stream at once: its features come instead
                    send(sid != null ? features("xn0") : Xml.el("success", "xmlns", NS_SASL));
                } else {
                    send(Xml.el("failure", "xmlns", NS_SASL).add(Xml.el("not-authorized")));
                }
                break;
            default:
        }
    }

    /** A reply to the iq, from that address. */
    Xml reply(Xml iq, String type, String from) {
        return Xml.el("iq", "type", type, "id", iq.attr("id"), "from", from, "to", fullJid);
    }

    /** An error with one child, as the client reads errors from the server. */
    void error(Xml iq, String from, String code, String type, String condition) {
        send(reply(iq, "error", from).add(Xml.el("error", "code", code, "type", type)
                .add(Xml.el(condition, "xmlns", NS_STANZAS))));
    }

    private void iq(Xml iq) {
        String type = iq.attr("type"), to = iq.attr("to");
        if (!"get".equals(type) && !"set".equals(type)) {
            return;
        }
        if (StubServer.SERVICE.equalsIgnoreCase(to)) {
            Service.query(this, iq);
            return;
        }
        if (to != null && StubServer.gatewayName(to) != null) {
            Service.gateway(this, iq);
            return;
        }
        if (to != null && !to.equalsIgnoreCase(domain) && !(account != null && StubServer.bare(to).equals(account.jid()))) {
            error(iq, to, "503", "cancel", "service-unavailable");
            return;
        }
        Xml q = iq.first();
        String ns = q == null ? "" : q.ns();
        if (ns.equals("jabber:iq:auth")) {
            auth(iq, q);
        } else if (ns.equals("jabber:iq:register")) {
            register(iq, q);
        } else if (q != null && q.name.equals("bind") && anonymous && fullJid == null) {
            String res = q.childText("resource");
            fullJid = "anon-" + server.nextAnonymous() + "@" + domain + "/" + (res == null || res.isEmpty() ? streamId : res);
            send(reply(iq, "result", domain).add(Xml.el("bind", "xmlns", NS_BIND).add(Xml.el("jid").text(fullJid))));
        } else if (account == null) {
            error(iq, domain, "401", "auth", "not-authorized");
        } else if (ns.equals("jabber:iq:roster") && type.equals("get")) {
            Xml r = Xml.el("query", "xmlns", "jabber:iq:roster");
            for (Map.Entry<String, Contact> c : account.roster.entrySet()) {
                r.add(server.rosterItem(c.getKey(), c.getValue()));
            }
            send(reply(iq, "result", domain).add(r));
        } else if (ns.equals("jabber:iq:privacy")) {
            privacy(iq, q, type.equals("set"));
        } else if (ns.equals("http://jabber.org/protocol/disco#items") && type.equals("get")) {
            Xml r = Xml.el("query", "xmlns", ns);
            if (domain.equals(StubServer.DOMAIN)) {
                r.add(Xml.el("item", "jid", StubServer.SERVICE, "name", "selviren server 1"));
                for (String[] g : StubServer.GATEWAYS) {
                    r.add(Xml.el("item", "jid", g[0], "name", g[1]));
                }
            }
            send(reply(iq, "result", domain).add(r));
        } else {
            error(iq, domain, "501", "cancel", "feature-not-implemented");
        }
    }

    /** XEP-0078: the fields, then login by password or digest = sha1(stream id + password). */
    private void auth(Xml iq, Xml q) {
        String user = q.childText("username");
        if (iq.attr("type").equals("get")) {
            send(reply(iq, "result", domain).add(Xml.el("query", "xmlns", "jabber:iq:auth")
                    .add(Xml.el("username").text(user)).add(Xml.el("password")).add(Xml.el("digest")).add(Xml.el("resource"))));
            return;
        }
        Account a = user == null ? null : server.accounts.get((user + "@" + domain).toLowerCase());
        String digest = q.childText("digest"), password = q.childText("password");
        boolean ok = a != null && account == null && !anonymous && (digest != null
                ? digest.equalsIgnoreCase(StubServer.sha1(streamId + a.password)) : a.password.equals(password));
        if (!ok) {
            error(iq, domain, "401", "auth", "not-authorized");
            return;
        }
        String res = q.childText("resource");
        String jid = a.jid() + "/" + (res == null || res.isEmpty() ? "selviren" : res);
        for (XmppConnection c : new ArrayList<>(server.sessions)) {
            if (c != this && jid.equalsIgnoreCase(c.fullJid)) {
                // the same resource logs in again: the old stream ends
                if (c.sid == null) {
                    c.write("</stream:stream>");
                }
                c.close();
            }
        }
        account = a;
        fullJid = jid;
        System.out.println("login " + fullJid + (sid != null ? " (HTTP binding)" : ""));
        send(reply(iq, "result", domain));
    }

    /** XEP-0077 with the server: a new account in the stream's domain. */
    private void register(Xml iq, Xml q) {
        if (iq.attr("type").equals("get")) {
            Xml r = Xml.el("query", "xmlns", "jabber:iq:register")
                    .add(Xml.el("instructions").text("Choose a username and password for " + domain))
                    .add(Xml.el("username").text(account == null ? "" : account.node)).add(Xml.el("password"));
            if (account != null) {
                r.add(Xml.el("registered"));
            }
            send(reply(iq, "result", domain).add(r));
            return;
        }
        String user = q.childText("username"), password = q.childText("password");
        if (account != null && password != null && !password.isEmpty() && q.child("remove") == null) {
            account.password = password;
            send(reply(iq, "result", domain));
        } else if (account != null || anonymous || q.child("remove") != null) {
            error(iq, domain, "405", "cancel", "not-allowed");
        } else if (user == null || !user.matches("[^\\s@/:&'\"<>]+") || password == null || password.isEmpty()) {
            error(iq, domain, "406", "modify", "not-acceptable");
        } else if (server.accounts.containsKey((user + "@" + domain).toLowerCase())) {
            error(iq, domain, "409", "cancel", "conflict");
        } else {
            Account a = new Account(user.toLowerCase(), domain, password);
            server.accounts.put(a.jid(), a);
            System.out.println("registered " + a.jid());
            send(reply(iq, "result", domain));
        }
    }

    private void privacy(Xml iq, Xml q, boolean set) {
        Account a = account;
        Xml r = Xml.el("query", "xmlns", "jabber:iq:privacy");
        if (!set) {
            Xml list = q.child("list");
            if (list == null) {
                if (a.activeList != null) {
                    r.add(Xml.el("active", "name", a.activeList));
                }
                if (a.defaultList != null) {
                    r.add(Xml.el("default", "name", a.defaultList));
                }
                for (String name : a.privacyLists.keySet()) {
                    r.add(Xml.el("list", "name", name));
                }
            } else {
                List<Xml> items = a.privacyLists.get(list.attr("name"));
                if (items == null) {
                    error(iq, domain, "404", "cancel", "item-not-found");
                    return;
                }
                Xml l = Xml.el("list", "name", list.attr("name"));
                l.children.addAll(items);
                r.add(l);
            }
            send(reply(iq, "result", domain).add(r));
            return;
        }
        for (Xml c : q.children) {
            String name = c.attr("name");
            if (c.name.equals("list")) {
                if (c.children.isEmpty()) {
                    a.privacyLists.remove(name);
                    if (name.equals(a.activeList)) {
                        a.activeList = null;
                    }
                    if (name.equals(a.defaultList)) {
                        a.defaultList = null;
                    }
                } else {
                    List<Xml> items = new ArrayList<>(c.children);
                    items.sort(Comparator.comparingInt(XmppConnection::order));
                    a.privacyLists.put(name, items);
                }
            } else if (name != null && !name.isEmpty() && !a.privacyLists.containsKey(name)) {
                error(iq, domain, "404", "cancel", "item-not-found");
                return;
            } else if (c.name.equals("active")) {
                a.activeList = name == null || name.isEmpty() ? null : name;
            } else if (c.name.equals("default")) {
                a.defaultList = name == null || name.isEmpty() ? null : name;
            }
        }
        send(reply(iq, "result", domain).add(r));
    }

    private static int order(Xml item) {
        try {
            return Integer.parseInt(item.attr("order"));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private void presence(Xml p) {
        String type = p.attr("type"), to = p.attr("to");
        if (to != null) {
            if (type != null && type.matches("subscribe|subscribed|unsubscribe|unsubscribed") && to.indexOf('@') > 0) {
                server.subscription(account, type, StubServer.bare(to));
            }
        } else if (type == null) {
            boolean first = !available;
            available = true;
            show = p.childText("show") == null ? "" : p.childText("show");
            status = p.childText("status") == null ? "" : p.childText("status");
            server.broadcast(this, null);
            if (first) {
                server.initialPresence(this);
            }
        } else if (type.equals("unavailable") && available) {
            server.broadcast(this, "unavailable");
            available = false;
        }
    }
}
