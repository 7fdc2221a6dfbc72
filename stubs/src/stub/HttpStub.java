// Part of the stand-in for the selviren chat server (stubs/): its web host on port 80, for every
// name in stubs/hosts: the HTTP binding (XEP-0124) at /httpBind/, the network test's
// /multihttptest, the connection report /successNet and the members' photos /photos/NAME.png.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The HTTP handlers. */
final class HttpStub {
    private static final String NS_BIND = "http://jabber.org/protocol/httpbind";

    private final StubServer server;
    /** multihttptest: requests arrived per testid. */
    private final Map<String, Integer> tests = new HashMap<>();

    private HttpStub(StubServer server) {
        this.server = server;
    }

    static HttpServer start(StubServer s) throws IOException {
        HttpStub h = new HttpStub(s);
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/httpBind", h::bind);
        http.createContext("/multihttptest", h::multiTest);
        http.createContext("/successNet", h::successNet);
        http.createContext("/photos/", h::photo);
        http.setExecutor(s.pool);
        http.start();
        return http;
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        answer(ex, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return m;
    }

    /**
     * XEP-0124: a body without sid opens a session (its answer holds the stream features); a later
     * body carries the session's stanzas and is answered with what waits for it. The terminate
     * body carries the client's closing stream tag, so it is read without that.
     */
    private void bind(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        boolean terminate = text.matches("(?s)\\s*<body[^>]*type=['\"]terminate['\"].*");
        if (terminate) {
            text = text.replace("</stream:stream>", "");
        }
        Xml body;
        long rid;
        try {
            body = Xml.parse(text);
            rid = Long.parseLong(body.attr("rid"));
        } catch (Exception e) {
            answer(ex, 400, "text/plain", new byte[0]);
            return;
        }
        Xml reply = Xml.el("body", "xmlns", NS_BIND);
        XmppConnection c = null;
        String sid = body.attr("sid");
        if (sid == null) {
            synchronized (server) {
                c = new XmppConnection(server, body.attr("to"), rid);
                server.sessions.add(c);
                reply.set("xmlns:stream", XmppConnection.NS_STREAM).set("sid", c.sid).set("authid", c.streamId)
                        .set("from", c.domain).set("wait", "30").set("hold", "1").set("requests", "2")
                        .set("polling", "5").set("inactivity", "60").add(c.features("stream"));
            }
            answer(ex, 200, "text/xml; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (server) {
            for (XmppConnection s : server.sessions) {
                if (sid.equals(s.sid)) {
                    c = s;
                }
            }
        }
        if (c == null) {
            reply.set("type", "terminate").set("condition", "item-not-found");
            answer(ex, 200, "text/xml; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            c.waitTurn(rid);
        } catch (InterruptedException e) {
            return;
        }
        String queued;
        synchronized (server) {
            c.lastSeen = System.currentTimeMillis();
            for (Xml stanza : body.children) {
                if (!c.closed) {
                    c.handle(stanza);
                }
            }
            if (c.closed && !terminate) {
                reply.set("type", "terminate");
            }
            if (terminate) {
                c.close();
            }
            queued = c.take();
        }
        c.done(rid);
        String s = reply.toString();
        if (!queued.isEmpty() && reply.attr("type") == null) {
            s = "<body xmlns='" + NS_BIND + "' xmlns:stream='" + XmppConnection.NS_STREAM + "'>" + queued + "</body>";
        }
        // Answers at once even when nothing is queued, so the advertised wait of 30 s is never
        // used; a XEP-0124 connection manager holds such a request until data arrives or the wait
        // runs out.
        answer(ex, 200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers each request once all count requests of its testid came, or after 5 s. */
    private void multiTest(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String id = q.getOrDefault("testid", "");
        int count;
        try {
            count = Integer.parseInt(q.getOrDefault("count", "1"));
        } catch (NumberFormatException e) {
            count = 1;
        }
        synchronized (tests) {
            tests.merge(id, 1, Integer::sum);
            tests.notifyAll();
            long end = System.currentTimeMillis() + 5000;
            while (tests.get(id) < count && System.currentTimeMillis() < end) {
                try {
                    tests.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        answer(ex, "OK " + q.getOrDefault("number", ""));
    }

    private void successNet(HttpExchange ex) throws IOException {
        String con = query(ex).getOrDefault("con", "");
        server.connectionKinds.add(con);
        System.out.println("successNet con=" + con);
        answer(ex, "OK");
    }

    private void photo(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring("/photos/".length()).replaceFirst("\\.png$", "");
        StubServer.Account a = server.account(name);
        if (a == null || a.photo == null) {
            answer(ex, 404, "text/plain", new byte[0]);
            return;
        }
        answer(ex, 200, "image/png", Files.readAllBytes(server.dir.resolve(a.photo)));
    }
}
