package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Holds roster data in 2 containers: hashtable for lookups, vector for
// iteration ordered by bare JID
public final class RosterCache {
	private Hashtable byKey;
	public Vector items;
	
	public RosterCache() {
		byKey = new Hashtable();
		items = new Vector();
	}
	
	/**
	 * Only the first item with a matching bare JID is removed from the vector, since insertSorted
	 * adds at most one per key.
	 */
	public final synchronized void remove(Jid jid) {
		byKey.remove(jid.getBareJid());
		
		int count = items.size();
		for(int i = 0; i < count; i++) {
			// Matching is on the bare JID, so every resource of a contact shares one entry.
			if(((RosterItem) items.elementAt(i)).jid.getBareJid().equals(jid.getBareJid())) {
				items.removeElementAt(i);
				return;
			}
		}
	}
	
	private synchronized void insertSorted(Jid jid, RosterItem item) {
		String jidKey = jid.getBareJid();
		
		byKey.put(jidKey, item);
		
		int count = items.size();
		for(int i = 0; i < count; i++) {
			String itemKey = ((RosterItem) items.elementAt(i)).jid.getBareJid();
			
			// Inserts before the first item with an equal or greater key. For example, adding "b"
			// to ["a","c"] gives ["a","b","c"].
			if(itemKey.compareTo(jidKey) >= 0) {
				items.insertElementAt(item, i);
				break;
			}
		}
		
		// An unchanged size means no insert happened, so the item goes last. This also covers an
		// empty vector.
		if(items.size() == count) {
			items.addElement(item);
		}
	}
	
	// Updates the subscription for jid, adding it to an internal list if needed.
	// Returns true if the subscription has changed.
	public final synchronized boolean updateSubscription(Jid jid, int subscription, boolean pending) {
		RosterItem item = (RosterItem) byKey.get(jid.getBareJid());
		// A newly added item counts as a change, so it returns true.
		boolean changed = true;
		
		if(item != null) {
			if(item.subscription != subscription || item.pending != pending) {
				item.setSubscription(subscription, pending);
			}
			else {
				changed = false;
			}
		}
		else {
			item = new RosterItem(jid, subscription, pending);
			insertSorted(jid, item);
		}
		
		return changed;
	}
	
	public final synchronized RosterItem getOrAdd(Jid jid, boolean registered) {
		RosterItem item = (RosterItem) byKey.get(jid.getBareJid());
		
		if(item == null) {
			if(registered) {
				// Registered contacts start with subscription 1 and no pending flag.
				item = new RosterItem(jid, 1, false);
			}
			else {
				item = new RosterItem(jid);
			}

			insertSorted(jid, item);
		}
		
		return item;
	}
	
	public final synchronized RosterItem get(Jid jid) {
		return (RosterItem) byKey.get(jid.getBareJid());
	}
	
	public final synchronized RosterItem getByKey(String key) {
		return (RosterItem) byKey.get(key); 
	}
}
