// Part of the stand-in for the selviren chat server (stubs/): the selviren service at
// service.im.chat.example (selviren:* queries, signup of new members) and the IM gateways
// (msn., yahoo., icq.im.chat.example: jabber:iq:gateway, in-band registration).
package stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.StubServer.Account;
import stub.StubServer.Contact;
import stub.StubServer.Place;

/** The service's answers, worked out on the server's data. Called holding the server's lock. */
final class Service {
    private static final String SERVICE = StubServer.SERVICE;

    private Service() {
    }

    static void query(XmppConnection c, Xml iq) {
        StubServer s = c.server;
        Xml q = iq.first();
        String ns = q == null ? "" : q.ns();
        if (ns.equals("jabber:iq:register")) {
            signup(c, iq, q);
            return;
        }
        Account a = c.account;
        if (a == null || !ns.startsWith("selviren:")) {
            c.send(c.reply(iq, "error", SERVICE).add(Xml.el("error", "code", "404")));
            return;
        }
        Xml result = c.reply(iq, "result", SERVICE);
        switch (ns.substring("selviren:".length())) {
            case "conset":
                result.add(Xml.el("version", "xmlns", "selviren:version",
                        "ver", System.getProperty("stub.version", "1.9"),
                        "url", System.getProperty("stub.versionUrl", "http://www.talkmesh.example/selviren.jad"),
                        "uk", String.valueOf(a.mobile.startsWith("44")), "phone", String.valueOf(a.validated),
                        "validate", String.valueOf(a.code != null)));
                break;
            case "frifav": {
                Xml f = Xml.el("frifav");
                Set<String> people = new LinkedHashSet<>(a.roster.keySet());
                people.addAll(a.favourites);
                for (String jid : people) {
                    Account o = s.accounts.get(jid);
                    if (o != null && o.domain.equals(StubServer.DOMAIN)) {
                        Contact ct = a.roster.get(jid);
                        f.add(Xml.el("match", "username", o.node, "presence", presence(s, o),
                                "friend", String.valueOf(ct != null && ct.to && ct.from),
                                "favourite", String.valueOf(a.favourites.contains(jid)), "city", city(s, o, a)));
                    }
                }
                result.add(f);
                break;
            }
            case "prevloc": {
                Xml f = Xml.el("prevloc");
                for (String key : a.history) {
                    Place p = s.places.get(key);
                    f.add(Xml.el("loc", "name", p.city + ", " + p.region, "key", p.key));
                }
                result.add(f);
                break;
            }
            case "setloc":
                result.add(matches(byName(s, q.attr("city"), q.attr("region"), q.attr("country"))));
                break;
            case "qpostcode": {
                List<Place> found = byPostcode(s, q.attr("postcode"));
                if (found.isEmpty()) {
                    c.send(c.reply(iq, "error", SERVICE).add(Xml.el("error", "code", "badPostcode")));
                    return;
                }
                result.add(matches(found));
                break;
            }
            case "qloc":
                result.add(people(s, a, q.attr("key")));
                break;
            case "profile": {
                Account t = target(s, q);
                if (t == null) {
                    unknownTarget(c, iq, q);
                    return;
                }
                c.send(c.reply(iq, "result", t.jid()).add(Xml.el("profile").text(t.profile)));
                return;
            }
            case "userdetails": {
                Account t = target(s, q);
                if (t == null) {
                    unknownTarget(c, iq, q);
                    return;
                }
                c.send(c.reply(iq, "result", t.jid()).add(Xml.el("userdetails", "female", String.valueOf(t.sex.equals("f")),
                        "age", String.valueOf(t.age()), "city", city(s, t, a), "hide", String.valueOf(a.hiddenFrom.contains(t.jid())))
                        .add(Xml.el("photo").text(t.photo == null ? "NOIMAGE" : "/photos/" + t.node + ".png"))));
                return;
            }
            case "maction": {
                String t = q.attr("target") == null ? "" : StubServer.bare(q.attr("target"));
                String action = String.valueOf(q.attr("action"));
                if (action.equals("hide")) {
                    a.hiddenFrom.add(t);
                } else if (action.equals("unhide")) {
                    a.hiddenFrom.remove(t);
                } else if (action.equals("block")) {
                    a.blocked.add(t);
                } else if (action.equals("unblock")) {
                    a.blocked.remove(t);
                }
                break;
            }
            case "validate": {
                String key = q.attr("key") == null ? "" : q.attr("key").trim();
                if (a.code == null || !a.code.equalsIgnoreCase(key)) {
                    c.send(c.reply(iq, "error", SERVICE).add(Xml.el("validate")));
                    return;
                }
                a.code = null;
                a.validated = true;
                result.add(Xml.el("validate"));
                break;
            }
            case "invite": {
                String code = invite(s, a, q.attr("email"), q.attr("phone"));
                boolean ok = code.equals("0") || code.equals("1021108");
                c.send(c.reply(iq, ok ? "result" : "error", SERVICE).add(Xml.el("invite", "code", code)));
                return;
            }
            case "offline": {
                Account t = s.accounts.get((q.attr("dst") + "@" + StubServer.DOMAIN).toLowerCase());
                if (t != null && !t.mobile.isEmpty()) {
                    s.sms(t.mobile, a.node + " sent you a message on selviren: " + q.childText("message"));
                }
                break;
            }
            default:
                c.send(c.reply(iq, "error", SERVICE).add(Xml.el("error", "code", "404")));
                return;
        }
        c.send(result);
    }

    private static Account target(StubServer s, Xml q) {
        return q.attr("target") == null ? null : s.accounts.get(StubServer.bare(q.attr("target")));
    }

    /** No such member: an error from the target, as the client files it under that chat. */
    private static void unknownTarget(XmppConnection c, Xml iq, Xml q) {
        c.error(iq, q.attr("target") == null ? c.domain : StubServer.bare(q.attr("target")), "404", "cancel", "item-not-found");
    }

    /** "online:SHOW" or "offline:unavailable", as the client splits it at the colon. */
    private static String presence(StubServer s, Account o) {
        List<XmppConnection> on = s.available(o);
        return on.isEmpty() ? "offline:unavailable" : "online:" + (on.get(0).show.isEmpty() ? "available" : on.get(0).show);
    }

    /** The city of o's place as the viewer may see it ("" when hidden or unknown). */
    private static String city(StubServer s, Account o, Account viewer) {
        Place p = o.location == null ? null : s.places.get(o.location);
        return p == null || o.hiddenFrom.contains(viewer.jid()) ? "" : p.city;
    }

    private static Xml matches(List<Place> places) {
        Xml r = Xml.el("setloc");
        for (Place p : places) {
            r.add(Xml.el("match", "city", p.city, "region", p.region, "country", p.country, "key", p.key));
        }
        return r;
    }

    private static boolean fits(String value, String given) {
        return given == null || given.trim().isEmpty() || value.toLowerCase().startsWith(given.trim().toLowerCase());
    }

    private static List<Place> byName(StubServer s, String city, String region, String country) {
        List<Place> l = new ArrayList<>();
        for (Place p : s.places.values()) {
            if (city != null && p.city.equalsIgnoreCase(city.trim()) && fits(p.region, region) && fits(p.country, country)) {
                l.add(p);
            }
        }
        return l;
    }

    /** A UK postcode (full or its outward part) to the places whose prefix it has. */
    private static List<Place> byPostcode(StubServer s, String postcode) {
        List<Place> l = new ArrayList<>();
        String pc = postcode == null ? "" : postcode.replaceAll("\\s", "").toUpperCase();
        if (!pc.matches("[A-Z]{1,2}[0-9][0-9A-Z]?([0-9][A-Z]{2})?")) {
            return l;
        }
        String outward = pc.length() >= 5 && pc.matches(".*[0-9][A-Z]{2}") ? pc.substring(0, pc.length() - 3) : pc;
        String area = outward.replaceAll("[0-9].*", "");
        for (Place p : s.places.values()) {
            for (String prefix : p.postcodes) {
                if (prefix.matches("[A-Z]+") ? area.equals(prefix) : outward.equals(prefix)) {
                    l.add(p);
                    break;
                }
            }
        }
        return l;
    }

    /** qloc: the caller is now at the place; the other members there. */
    private static Xml people(StubServer s, Account a, String key) {
        Xml r = Xml.el("qloc", "loc", key);
        if (key == null || !s.places.containsKey(key)) {
            return r;
        }
        a.location = key;
        a.history.remove(key);
        a.history.add(0, key);
        for (Account o : s.accounts.values()) {
            if (o != a && key.equals(o.location) && o.domain.equals(StubServer.DOMAIN) && !o.blocked.contains(a.jid())) {
                r.add(Xml.el("match", "username", o.node, "presence", presence(s, o),
                        "city", o.hiddenFrom.contains(a.jid()) ? null : s.places.get(key).city,
                        "sixd", String.valueOf(sixd(s, a, o)), "favourite", String.valueOf(a.favourites.contains(o.jid())),
                        "female", String.valueOf(o.sex.equals("f")), "age", String.valueOf(o.age())));
            }
        }
        return r;
    }

    /** Degrees of separation through mutual roster entries (1 = a friend), 0 beyond 6. */
    private static int sixd(StubServer s, Account from, Account to) {
        Set<String> seen = new LinkedHashSet<>();
        List<String> frontier = new ArrayList<>();
        frontier.add(from.jid());
        seen.add(from.jid());
        for (int d = 1; d <= 6; d++) {
            List<String> next = new ArrayList<>();
            for (String f : frontier) {
                Account fa = s.accounts.get(f);
                if (fa == null) {
                    continue;
                }
                for (Map.Entry<String, Contact> e : fa.roster.entrySet()) {
                    if (e.getValue().to && e.getValue().from) {
                        if (e.getKey().equals(to.jid())) {
                            return d;
                        }
                        if (seen.add(e.getKey())) {
                            next.add(e.getKey());
                        }
                    }
                }
            }
            frontier = next;
        }
        return 0;
    }

    // ---- members

    static String phone(String number) {
        String n = number == null ? "" : number.replaceAll("[\\s()-]", "");
        return n.startsWith("+") ? n.substring(1) : n.startsWith("00") ? n.substring(2) : n;
    }

    static boolean email(String e) {
        return e != null && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** The code of ChatScreen.onInviteResult for an invite by email or phone. */
    private static String invite(StubServer s, Account a, String email, String number) {
        if (!a.validated) {
            return "1021100";
        }
        boolean byPhone = number != null;
        String key;
        Account member;
        if (byPhone) {
            String p = phone(number);
            if (!p.matches("\\d{10,15}") || p.startsWith("0") || p.startsWith("440")) {
                return "1021101";
            }
            if (p.equals(a.mobile)) {
                return "1021109";
            }
            member = s.byMobile(p);
            key = "phone:" + p;
        } else {
            String e = email == null ? "" : email.trim().toLowerCase();
            if (!email(e)) {
                return "1021104";
            }
            if (e.equalsIgnoreCase(a.email)) {
                return "1021109";
            }
            member = s.byEmail(e);
            key = "email:" + e;
        }
        if (member != null) {
            if (s.denies(member, a.jid(), "message")) {
                return "1021110";
            }
            s.makeFriends(a, member);
            return "1021108";
        }
        String inviter = s.invites.get(key);
        if (a.jid().equals(inviter)) {
            return "1021106";
        }
        if (inviter != null) {
            return "1021107";
        }
        int pending = 0;
        for (Map.Entry<String, String> e : s.invites.entrySet()) {
            if (e.getValue().equals(a.jid()) && e.getKey().startsWith(byPhone ? "phone:" : "email:")) {
                pending++;
            }
        }
        if (pending >= 5) {
            return byPhone ? "1021102" : "1021105";
        }
        s.invites.put(key, a.jid());
        String text = a.node + " invites you to selviren: http://www.talkmesh.example/";
        if (byPhone) {
            s.sms(key.substring(6), text);
        } else {
            s.mail(key.substring(6), text);
        }
        return "0";
    }

    /** Signup (reg1 from the anonymous session): the codes of SignupForm.showErrors, else a new member. */
    private static void signup(XmppConnection c, Xml iq, Xml q) {
        StubServer s = c.server;
        String user = String.valueOf(q.attr("username")).toLowerCase(), password = String.valueOf(q.attr("password"));
        String mobile = phone(q.attr("mobile")), email = q.attr("email") == null ? "" : q.attr("email").trim();
        List<String> errors = new ArrayList<>();
        if (q.attr("username") == null || user.isEmpty()) {
            errors.add("1000100");
        } else if (user.length() < 3) {
            errors.add("1000101");
        } else if (user.length() > 16) {
            errors.add("1000102");
        } else if (!user.matches("[a-z0-9._-]+")) {
            errors.add("1000103");
        } else if (user.startsWith("anon-")) {
            errors.add("1000104");
        } else if (s.accounts.containsKey(user + "@" + StubServer.DOMAIN)) {
            errors.add("1000105");
        }
        if (q.attr("password") == null || password.isEmpty()) {
            errors.add("1001100");
        } else if (password.length() < 4) {
            errors.add("1001101");
        } else if (password.length() > 16) {
            errors.add("1001102");
        }
        if (mobile.isEmpty()) {
            errors.add("1002100");
        } else if (!mobile.matches("\\d{10,15}")) {
            errors.add("1002101");
        } else if (mobile.startsWith("0") || mobile.startsWith("440")) {
            errors.add("1002102");
        } else if (s.byMobile(mobile) != null) {
            errors.add("1002104");
        }
        long dob = 0;
        try {
            dob = Long.parseLong(q.attr("dob"));
            LocalDate born = Instant.ofEpochMilli(dob).atZone(ZoneId.systemDefault()).toLocalDate();
            if (born.isAfter(LocalDate.now())) {
                errors.add("1003102");
            } else if (Period.between(born, LocalDate.now()).getYears() < 16) {
                errors.add("1003101");
            }
        } catch (NumberFormatException e) {
            errors.add("1003100");
        }
        if (!String.valueOf(q.attr("sexuality")).matches("[sgb]")) {
            errors.add("1004100");
        }
        if (!String.valueOf(q.attr("gender")).matches("[mf]")) {
            errors.add("1005100");
        }
        if (!email(email)) {
            errors.add("1019100");
        }
        if (!errors.isEmpty()) {
            Xml r = c.reply(iq, "error", SERVICE);
            for (String e : errors) {
                r.add(Xml.el("error", "type", e));
            }
            c.send(r);
            return;
        }
        Account a = new Account(user, StubServer.DOMAIN, password);
        a.mobile = mobile;
        a.email = email;
        a.sex = q.attr("gender");
        a.sexuality = q.attr("sexuality");
        a.dob = dob;
        a.code = s.newCode();
        s.accounts.put(a.jid(), a);
        System.out.println("signed up " + a.jid());
        s.sms(mobile, "Your selviren validation code is " + a.code);
        c.send(c.reply(iq, "result", SERVICE));
    }

    // ---- gateways

    static void gateway(XmppConnection c, Xml iq) {
        StubServer s = c.server;
        String gw = iq.attr("to").toLowerCase(), network = StubServer.gatewayName(gw);
        Xml q = iq.first();
        String ns = q == null ? "" : q.ns();
        Account a = c.account;
        boolean get = iq.attr("type").equals("get");
        if (a == null) {
            c.error(iq, gw, "407", "auth", "registration-required");
        } else if (ns.equals("jabber:iq:gateway") && get) {
            c.send(c.reply(iq, "result", gw).add(Xml.el("query", "xmlns", ns)
                    .add(Xml.el("desc").text("Enter the " + network + " name of the contact"))
                    .add(Xml.el("prompt").text("Contact"))));
        } else if (!ns.equals("jabber:iq:register")) {
            c.error(iq, gw, "501", "cancel", "feature-not-implemented");
        } else if (get) {
            Xml r = Xml.el("query", "xmlns", ns)
                    .add(Xml.el("instructions").text("Enter your " + network + " name and password"))
                    .add(Xml.el("username").text(a.gateways.get(gw))).add(Xml.el("password"));
            if (a.gateways.containsKey(gw)) {
                r.add(Xml.el("registered"));
            }
            c.send(c.reply(iq, "result", gw).add(r));
        } else if (q.child("remove") != null) {
            if (a.gateways.remove(gw) == null) {
                c.error(iq, gw, "407", "auth", "registration-required");
                return;
            }
            a.roster.remove(gw);
            c.send(c.reply(iq, "result", gw));
            s.pushRoster(a, gw, null);
            for (XmppConnection on : s.available(a)) {
                on.send(Xml.el("presence", "type", "unavailable", "from", gw, "to", on.fullJid));
            }
        } else {
            String name = q.childText("username"), password = q.childText("password");
            if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
                c.error(iq, gw, "406", "modify", "not-acceptable");
                return;
            }
            for (Account o : s.accounts.values()) {
                if (o != a && name.trim().equalsIgnoreCase(o.gateways.get(gw))) {
                    c.error(iq, gw, "409", "cancel", "conflict");
                    return;
                }
            }
            a.gateways.put(gw, name.trim().toLowerCase());
            Contact ct = new Contact();
            ct.to = ct.from = true;
            a.roster.put(gw, ct);
            c.send(c.reply(iq, "result", gw));
            s.pushRoster(a, gw, ct);
            for (XmppConnection on : s.available(a)) {
                on.send(Xml.el("presence", "from", gw, "to", on.fullJid));
            }
            c.send(Xml.el("message", "from", gw, "to", c.fullJid, "type", "normal")
                    .add(Xml.el("body").text("You are registered with " + network + " as " + name.trim().toLowerCase())));
        }
    }
}
