package unnamed;

public final class ContactItem extends ListItem
{
    private String value1;
    private String value2;
    private String value3;

    public ContactItem (String first, String second, String third, String jidString)
    {
        super (jidString);

        // Null fields are stored as "", so the later null checks never fail.
        this.value1 = (first == null) ? "" : first;
        this.value2 = (second == null) ? "" : second;
        this.value3 = (third == null) ? "" : third;
    }

    public final String getLabel()
    {
        if ((this.value1 != null) && !this.value1.equals (""))
            return this.value1;

        if ((this.value2 != null) && !this.value2.equals (""))
            return this.value2;

        return this.value3;
    }

    public final String getDetail()
    {
        StringBuffer details = new StringBuffer();

        // Uses non-short-circuit &, which is safe here only because the fields are never null.
        boolean v1 = (this.value1 != null) & !this.value1.equals ("");
        boolean v2 = (this.value2 != null) & !this.value2.equals ("");
        boolean v3 = (this.value3 != null) & !this.value3.equals ("");

        if (v1)
            details.append (this.value1);

        if (v2)
        {
            if (v1)
                details.append (", ");

            details.append (this.value2);
        }

        if (v3)
        {
            if (v1 || v2)
                details.append (", ");

            details.append (this.value3);
        }

        return details.toString();
    }
}
