package unnamed;

/**
 * Base class for privacy list rules serialised as XML. order identifies the rule and sets its
 * place; matchFlags is not stored.
 */
public abstract class XmlItem {

	public String action;
	public int order;

	public XmlItem(String action, int order, int matchFlags) {

		this.action = action;
		this.order = order;
	}

	public abstract void writeXml(StringBuffer xml);

}
