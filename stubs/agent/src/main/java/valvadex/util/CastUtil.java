/* Stand-in for the Valvadex agent: lenient casts. */
package valvadex.util;

public class CastUtil {
	/** The long that o holds or spells, else 0. */
	public static long clong(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return o == null ? 0 : Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
