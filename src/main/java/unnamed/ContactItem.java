/*
 * A list entry for a place. Null parts become empty strings. The label is the most specific
 * non-empty part: city, then region, then country. The detail joins the non-empty parts with
 * commas.
 */
package unnamed;

public final class ContactItem extends ListItem
{
    private String city;
    private String region;
    private String country;

    public ContactItem (String city, String region, String country, String key)
    {
        super (key);

        this.city = (city == null) ? "" : city;
        this.region = (region == null) ? "" : region;
        this.country = (country == null) ? "" : country;
    }

    public final String getLabel()
    {
        if ((this.city != null) && !this.city.equals (""))
            return this.city;

        if ((this.region != null) && !this.region.equals (""))
            return this.region;

        return this.country;
    }

    /**
     * For city "", region "Bavaria" and country "Germany", the result is "Bavaria, Germany". With
     * all parts empty, the result is an empty string.
     */
    public final String getDetail()
    {
        StringBuffer details = new StringBuffer();

        boolean v1 = (this.city != null) & !this.city.equals ("");
        boolean v2 = (this.region != null) & !this.region.equals ("");
        boolean v3 = (this.country != null) & !this.country.equals ("");

        if (v1)
            details.append (this.city);

        if (v2)
        {
            if (v1)
                details.append (", ");

            details.append (this.region);
        }

        if (v3)
        {
            if (v1 || v2)
                details.append (", ");

            details.append (this.country);
        }

        return details.toString();
    }
}
