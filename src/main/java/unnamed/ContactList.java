package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named privacy list that keeps JID rules keyed by bare JID and other rules in a vector. maxOrder
 * holds the highest JID rule order seen and minOrder the lowest PrivacyRule order.
 */
public final class ContactList {
    public String name;
    public Hashtable jidRules;
    public Vector rules;
    public int maxOrder;
    public int minOrder;

    public ContactList(String name) {
        this.name = name;
        this.jidRules = new Hashtable();
        this.rules = new Vector();
        this.maxOrder = 0;
        this.minOrder = Integer.MAX_VALUE;
    }

    public final boolean contains(Jid address) {
        return this.jidRules.containsKey(address.getBareJid());
    }

    /**
     * Only JID entries are removed here; items in the vector are unaffected.
     */
    public final boolean remove(Jid address) {
        if (this.jidRules.containsKey(address.getBareJid())) {
            this.jidRules.remove(address.getBareJid());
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
        Enumeration keys = this.jidRules.keys();
        while (keys.hasMoreElements()) {
            JidElement element = (JidElement) this.jidRules.get(keys.nextElement());
            element.writeXml(xml);
        }
        for (int i = 0; i < this.rules.size(); i++) {
            XmlItem item = (XmlItem) this.rules.elementAt(i);
            item.writeXml(xml);
        }
        xml.append("</list>");
    }

    /**
     * Returns an order one above the highest JID rule order seen so far.
     */
    public final int nextOrder() {
        return ++this.maxOrder;
    }

    /**
     * An item whose order is already present is dropped silently. A JID entry replaces any
     * existing entry with the same bare JID.
     */
    public final void add(XmlItem item) {
        if (!(item instanceof JidElement)) {
            int size = this.rules.size();
            for (int i = 0; i < size; ++i) {
                if (((XmlItem) this.rules.elementAt(i)).order == item.order) {
                    return;
                }
            }
            this.rules.addElement(item);
        } else {
            JidElement element = (JidElement) item;
            this.jidRules.put(element.jid.getBareJid(), element);
        }
        // PrivacyRules only lower minOrder; every other kind of item can only raise maxOrder.
        if (item instanceof PrivacyRule) {
            if (item.order < this.minOrder) {
                this.minOrder = item.order;
            }
        } else if (item.order > this.maxOrder) {
            this.maxOrder = item.order;
        }
    }
}
