/* Stand-in for the Valvadex agent: an int and a string held together. */
package valvadex.lang.var;

public class IntString {
	public int v1;
	public String v2;
}
