/* Stand-in for the Valvadex agent: string helpers. */
package valvadex.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String limiting(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}
}
