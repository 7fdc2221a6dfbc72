package unnamed;

public final class PrivacyRule extends XmlItem
{
  public PrivacyRule(String action, int order, int matchFlags)
  {
	  super(action, order, matchFlags);
  }

  public final void writeXml(StringBuffer sb)
  {
    // Writes the action and order attributes, without escaping.
    sb.append("<item action='");
    sb.append(action);
    sb.append("' order='");
    sb.append(order);
    sb.append("'/>");
  }
}
