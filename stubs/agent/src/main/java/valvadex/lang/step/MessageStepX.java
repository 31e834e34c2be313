/* Stand-in for the Valvadex agent: a message step with a title and attributes. */
package valvadex.lang.step;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageStepX extends Step {
	public String title;
	public String desc;
	private final Map<String, Object> attrs = new LinkedHashMap<>();

	public void setAttr(String name, Object value) {
		attrs.put(name, value);
	}

	public String text() {
		return "MSG " + title + " " + desc + " " + attrs;
	}
}
