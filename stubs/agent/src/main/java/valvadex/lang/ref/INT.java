/* Stand-in for the Valvadex agent: a mutable int holder. */
package valvadex.lang.ref;

public class INT {
	public int value;
}
