/* Stand-in for the Valvadex agent: the hash that stands for a text. */
package valvadex.util;

public class HashUtil {
	public static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}
}
