package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named list that keeps JID entries keyed by bare JID and other items in a vector. counter holds
 * the highest sequence seen and minimum the lowest PrivacyRule sequence.
 */
public final class ContactList {
    public String name;
    public Hashtable entriesByKey;
    public Vector items;
    public int counter;
    public int minimum;

    public ContactList(String title) {
        this.name = title;
        this.entriesByKey = new Hashtable();
        this.items = new Vector();
        this.counter = 0;
        this.minimum = Integer.MAX_VALUE;
    }

    public final boolean contains(Jid address) {
        return this.entriesByKey.containsKey(address.getBareJid());
    }

    /**
     * Only JID entries are removed here; items in the vector are unaffected.
     */
    public final boolean remove(Jid address) {
        if (this.entriesByKey.containsKey(address.getBareJid())) {
            this.entriesByKey.remove(address.getBareJid());
            return true;
        }
        return false;
    }

    /**
     * JID entries are written first, in Hashtable order, which is not fixed; the other items
     * follow in the order they were added.
     */
    public final void writeXml(StringBuffer xml) {
        xml.append("<list name='");
        xml.append(this.name);
        xml.append("'>");
        Enumeration keys = this.entriesByKey.keys();
        while (keys.hasMoreElements()) {
            JidElement element = (JidElement) this.entriesByKey.get(keys.nextElement());
            element.writeXml(xml);
        }
        for (int i = 0; i < this.items.size(); i++) {
            XmlItem item = (XmlItem) this.items.elementAt(i);
            item.writeXml(xml);
        }
        xml.append("</list>");
    }

    /**
     * Returns an id one above the highest sequence seen so far.
     */
    public final int nextId() {
        return ++this.counter;
    }

    /**
     * An item whose sequence is already present is dropped silently. A JID entry replaces any
     * existing entry with the same bare JID.
     */
    public final void add(XmlItem item) {
        if (!(item instanceof JidElement)) {
            int size = this.items.size();
            for (int i = 0; i < size; ++i) {
                if (((XmlItem) this.items.elementAt(i)).sequence == item.sequence) {
                    return;
                }
            }
            this.items.addElement(item);
        } else {
            JidElement element = (JidElement) item;
            this.entriesByKey.put(element.jid.getBareJid(), element);
        }
        // PrivacyRules only lower minimum; every other kind of item can only raise counter.
        if (item instanceof PrivacyRule) {
            if (item.sequence < this.minimum) {
                this.minimum = item.sequence;
            }
        } else if (item.sequence > this.counter) {
            this.counter = item.sequence;
        }
    }
}
