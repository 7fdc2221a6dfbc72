package unnamed;

public final class PrivacyRule extends XmlItem
{
  public PrivacyRule(String action, int order, int position)
  {
	  super(action, order, position);
  }

  public final void writeXml(StringBuffer sb)
  {
    // Writes name as the action attribute and sequence as the order attribute, without escaping.
    sb.append("<item action='");
    sb.append(name);
    sb.append("' order='");
    sb.append(sequence);
    sb.append("'/>");
  }
}
