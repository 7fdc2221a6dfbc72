// Part of the stand-in for the selviren chat server (stubs/): the XML elements it reads from
// the client (through kXML2, namespaces off as in the client) and writes back.
package stub;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One XML element: names keep their prefix and xmlns declarations are plain attributes. Written
 * with single-quoted attributes, an element without text or children as {@code <x/>}.
 */
public final class Xml {
    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<Xml> children = new ArrayList<>();
    public String text = "";

    public Xml(String name) {
        this.name = name;
    }

    /** An element with attributes given as name, value pairs; null values are left out. */
    public static Xml el(String name, String... pairs) {
        Xml e = new Xml(name);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            e.set(pairs[i], pairs[i + 1]);
        }
        return e;
    }

    public Xml set(String attr, String value) {
        if (value == null) {
            attrs.remove(attr);
        } else {
            attrs.put(attr, value);
        }
        return this;
    }

    public Xml add(Xml child) {
        children.add(child);
        return this;
    }

    public Xml text(String t) {
        text = t == null ? "" : t;
        return this;
    }

    public String attr(String n) {
        return attrs.get(n);
    }

    public String ns() {
        String ns = attrs.get("xmlns");
        return ns == null ? "" : ns;
    }

    public Xml child(String n) {
        for (Xml c : children) {
            if (c.name.equals(n)) {
                return c;
            }
        }
        return null;
    }

    public Xml first() {
        return children.isEmpty() ? null : children.get(0);
    }

    public String childText(String n) {
        Xml c = child(n);
        return c == null ? null : c.text;
    }

    public Xml copy() {
        Xml e = new Xml(name);
        e.attrs.putAll(attrs);
        e.text = text;
        for (Xml c : children) {
            e.children.add(c.copy());
        }
        return e;
    }

    public static XmlPullParser parser() throws XmlPullParserException {
        KXmlParser p = new KXmlParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        return p;
    }

    /** Reads the element whose start tag is the parser's current event, up to its end tag. */
    public static Xml read(XmlPullParser p) throws IOException, XmlPullParserException {
        Xml e = new Xml(p.getName());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                e.children.add(read(p));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                break;
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new EOFException();
            }
        }
        e.text = e.children.isEmpty() ? text.toString() : "";
        return e;
    }

    public static Xml parse(String s) throws IOException, XmlPullParserException {
        XmlPullParser p = parser();
        p.setInput(new StringReader(s));
        p.nextTag();
        return read(p);
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        write(b);
        return b.toString();
    }

    private void write(StringBuilder b) {
        b.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
        }
        if (children.isEmpty() && text.isEmpty()) {
            b.append("/>");
            return;
        }
        b.append('>').append(esc(text));
        for (Xml c : children) {
            c.write(b);
        }
        b.append("</").append(name).append('>');
    }

    public static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '\'': b.append("&apos;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
