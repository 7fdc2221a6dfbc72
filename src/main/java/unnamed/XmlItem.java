package unnamed;

/**
 * Base class for list entries serialised as XML. sequence identifies the item and sets its order;
 * width is not stored.
 */
public abstract class XmlItem {

	public String name;
	public int sequence;

	public XmlItem(String name, int x, int width) {

		this.name = name;
		this.sequence = x;
	}

	public abstract void writeXml(StringBuffer xml);

}
