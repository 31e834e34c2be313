/* Stand-in for the Valvadex agent: a mutable reference holder. */
package valvadex.lang.ref;

public class OBJECT {
	public Object value;
}
