package unnamed;

public abstract class ListItem
{
    public String label;
    public ListItem (String label)
    {
        this.label = label;
    }
    
    public abstract String getLabel();
    
    public abstract String getDetail();

    public final boolean isConnectionItem()
    {
        // Connection items are told apart only by a label that starts with "c".
        return this.label.startsWith ("c");
    }
}
