package unnamed;

public abstract class ListItem
{
    public String key;
    public ListItem (String key)
    {
        this.key = key;
    }
    
    public abstract String getLabel();
    
    public abstract String getDetail();

    public final boolean isConnectionItem()
    {
        // Connection items are told apart only by a key that starts with "c".
        return this.key.startsWith ("c");
    }
}
