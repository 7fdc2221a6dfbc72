package unnamed;

import javax.microedition.lcdui.Item;

public final class FormField {
	/**
	 * Only the null type is handled by RegistrationForm. Other values get no UI item.
	 */
	public String type; // null for 'text field'
	public String label;
	public String varName;
	public String defaultValue;
	public boolean required;
	
	public Item item;
	
	public FormField(String name, String defaultValue) {
		this.type = null;
		
		// the element name doubles as the label, and every field is required
		this.label = name;
		// Every field is marked required, so an empty value blocks Save.
		this.required = true;

		this.varName = name;
		this.defaultValue = defaultValue;
	}
}
