package unnamed;

/**
 * An item that refers to a JID and is written out as an XML item element.
 */
public final class JidElement extends XmlItem {
	public Jid jid;

	public JidElement(Jid jid, String action, int order, int matchFlags) {
		super(action, order, matchFlags);
		this.jid = jid;
	}

	/**
	 * Writes the bare JID, so any resource part is left out.
	 */
	public final void writeXml(StringBuffer sb) {
		sb.append("<item type='jid' value='");
		sb.append(jid.getBareJid());
		sb.append("' action='");
		sb.append(action);
		sb.append("' order='");
		sb.append(order);
		sb.append("'/>");
	}
}
