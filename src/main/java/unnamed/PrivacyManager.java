/*
 * Keeps the user's jabber:iq:privacy lists in a table by name and mirrors server state in
 * activeList and defaultList. requestLists asks for all lists under id getInitial; handleResult
 * reads the reply, and when the list named selviren appears it activates that list and asks for
 * its items under id g_p. deny and allow edit the current list and push the whole list back
 * through applyList, which also activates it, and makes it default, when nothing is active yet.
 * Stanzas go out as raw XML strings through the session.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public final class PrivacyManager {
	private Hashtable lists = new Hashtable();
	public String defaultList = null;
	public String activeList = null;
	
	public XmppSession session;
	
	public PrivacyManager(XmppSession session) {
		this.session = session;
	}
	
	public final void requestLists() {
		StringBuffer xml = new StringBuffer();
		xml.append("<iq from=\"").append(session.fullJid.getFullJid());
		xml.append("\" type=\"get\" id=\"").append("getInitial").append("\">");
		xml.append("<query xmlns=\"jabber:iq:privacy\"/></iq>");
		
		session.sendRaw(xml.toString());
	}
	
	private void requestList() {
		StringBuffer xml = new StringBuffer();
		xml.append("<iq from=\"").append(session.fullJid.getFullJid());
		xml.append("\" type=\"get\" id=\"").append("g_p").append("\">");
		xml.append("<query xmlns=\"jabber:iq:privacy\"><list name='");
		xml.append("selviren").append("'/></query></iq>");

		session.sendRaw(xml.toString());
	}
	
	/**
	 * Lazily creates the selviren list with one allow rule at order 999 and no match flags; when
	 * another list is active that one is returned instead, and the lookup gives null if it was
	 * never loaded, which is why callers check.
	 */
	private ContactList currentList() {
		ContactList list = (ContactList) lists.get("selviren");
		
		if(list == null) {
			list = new ContactList("selviren");
			list.add(new PrivacyRule("allow", 999, 0));
			lists.put("selviren", list);
		}
		
		if(activeList == null || "selviren".equals(activeList)) {
			return list; // no other list is active
		}
		else {
			return (ContactList) lists.get(activeList);
		}
	}

	public final boolean isBlocked(Jid jid) {
		// An active list name that was never loaded into lists holds no one.
		if(activeList != null) {
			ContactList list = (ContactList) lists.get(activeList);
			
			return list != null && list.contains(jid);
		}
		else {
			// no one is blocked until activeList is set
			return false;
		}
	}
	
	public final void allow(Jid jid) {
		ContactList list = currentList();
		
		// Only a JID that was actually in the list triggers a resend.
		if(list != null && list.remove(jid)) {
			applyList(list.name);
		}
	}
	
	public final void deny(Jid jid) {
		ContactList list = currentList();
		
		if(list != null) {
			list.add(new JidElement(jid, "deny", list.nextOrder(), 0));

			applyList(list.name);
		}
	}
	
	/**
	 * sendList looks the name up again, so nothing is sent for a name missing from the table.
	 */
	private void applyList(String name) {
		sendList(name);
		
		if(activeList == null) {
			// activate list and set it default, if nothing's active
			setActive("selviren");
			if(defaultList == null) {
				setDefault("selviren");
			}
		}
	}
	
	/**
	 * activeList is updated locally as soon as the request is sent, without waiting for the
	 * server's reply; setDefault does the same for defaultList, and both use id r_1.
	 */
	private void setActive(String name) {
		StringBuffer xml = new StringBuffer();
		xml.append("<iq from=\"").append(session.fullJid.getFullJid());
		xml.append("\" type=\"set\" id=\"");
		xml.append("r_1\"><query xmlns=\"jabber:iq:privacy\">");
		xml.append("<active name='").append(name).append("'/>");
		xml.append("</query></iq>");
		
		session.sendRaw(xml.toString());
		
		activeList = name;
	}
	
	private void setDefault(String name) {
		StringBuffer xml = new StringBuffer();
		xml.append("<iq from=\"").append(session.fullJid.getFullJid());
		xml.append("\" type=\"set\" id=\"");
		xml.append("r_1\"><query xmlns=\"jabber:iq:privacy\">");
		xml.append("<default name='").append(name).append("'/>");
		xml.append("</query></iq>");
		
		session.sendRaw(xml.toString());
		
		defaultList = name;
	}
	
	private void sendList(String name) {
		ContactList list = (ContactList) lists.get(name);
		
		if(list != null) {
			StringBuffer xml = new StringBuffer();
			xml.append("<iq from=\"").append(session.fullJid.getFullJid());
			xml.append("\" type=\"set\" id=\"").append("sendList");
			xml.append("\"><query xmlns=\"jabber:iq:privacy\">");
			
			list.writeXml(xml);
			
			xml.append("</query></iq>");
			
			session.sendRaw(xml.toString());
		}
	}
	
	/**
	 * Replies to sendList carry nothing needed and are skipped whole. Otherwise each child of the
	 * query is read: active and default set the local names, and list entries fill the table.
	 */
	public final void handleResult(String id, XmlParser parser) throws XmppException, IOException {
		if("sendList".equals(id)) {
			parser.skip();
			return;
		}
		
		while(parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.tagName;
			
			if("active".equals(name)) {
				activeList = parser.getAttribute(null, "name");
				
				parser.nextTag(); // empty elem
			}
			
			else if("default".equals(name)) {
				defaultList = parser.getAttribute(null, "name");
				
				parser.nextTag(); // empty elem
			}
			
			else if("list".equals(name)) {
				String listName = parser.getAttribute(null, "name");
				
				// An existing list object is reused, so item entries read again are added to it
				// rather than to a fresh list.
				if(!lists.containsKey(listName)) {
					lists.put(listName, new ContactList(listName));
				}
				
				// on the initial fetch, activate our own list and request its items
				if("selviren".equals(listName) && "getInitial".equals(id)) {
					setActive("selviren");
					requestList();
				}
				
				// A list without items is an empty element: it is aligned past and skipped.
				if(parser.isEmptyElement()) {
					parser.nextTag(); // align
					continue;
				}
				
				String type;
				String value;
				String action;
				
				int order;
				int matchFlags;
				
				while(parser.nextTag() == XmlPullParser.START_TAG) {
					if("item".equals(parser.tagName)) {
						type = parser.getAttribute(null, "type");
						value = parser.getAttribute(null, "value");
						action = parser.getAttribute(null, "action");
						// A missing or non-numeric order makes parseInt throw, leaving -1, and
						// such items are skipped together with their children.
						order = -1;
						matchFlags = 0;
						
						try {
							order = Integer.parseInt(parser.getAttribute(null, "order"));
						}
						catch(NumberFormatException nf) {}
						
						if(order < 0) {
							parser.skip();
							continue;
						}
						
						// Each child element sets one stanza bit: message 1, iq 2, presence-out 4,
						// presence-in 8; an item with message and presence-in gets 9.
						while(parser.nextTag() == XmlPullParser.START_TAG) {
							name = parser.tagName;
							
							if("message".equals(name)) {
								matchFlags |= 1;
							}
							else if("presence-out".equals(name)) {
								matchFlags |= 4;
							}
							else if("presence-in".equals(name)) {
								matchFlags |= 8;
							}
							else if("iq".equals(name)) {
								matchFlags |= 2;
							}
							
							parser.nextTag(); // empty or align
						}

						ContactList list = (ContactList) lists.get(listName);
						
						// Items with an invalid JID are dropped, and items of any other type are
						// ignored.
						if("jid".equals(type)) {
							Jid jid = new Jid(value);
							if(jid.isValid()) {
								list.add(new JidElement(jid, action, order, matchFlags));
							}
						}
						
						else if(type == null && value == null && action != null) {
							list.add(new PrivacyRule(action, order, matchFlags));
						}
						
					}
				}
			}
		}
	}
}
