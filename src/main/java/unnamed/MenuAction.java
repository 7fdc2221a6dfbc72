/*
 * A menu entry: an Endpoint's label and colour plus an action code and attached data.
 */
package unnamed;

public final class MenuAction extends Endpoint {
	public int action;
	public Object data;

	public MenuAction(String label, int action, Object data, int color) {
		super(label, color);
		this.action = action;
		this.data = data;
	}
}
