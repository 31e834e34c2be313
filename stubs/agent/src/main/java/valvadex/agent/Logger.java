/* Stand-in for the Valvadex agent's log: "[valvadex] ..." lines, each id limited in how often it logs. */
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
	private static final Map<String, Long> last = new ConcurrentHashMap<>();

	/** True when id has not logged within the last sec seconds; then it counts as logging now. */
	public static boolean checkOk(String id, int sec) {
		long now = System.currentTimeMillis();
		Long before = last.get(id);
		if (before != null && now - before < sec * 1000L) {
			return false;
		}
		last.put(id, now);
		return true;
	}

	public static void println(String msg) {
		System.out.println("[valvadex] " + msg);
	}

	public static void println(String id, String msg) {
		println(id + " " + msg);
	}

	public static void println(String id, Throwable t) {
		println(id, String.valueOf(t));
	}

	public static void println(String id, String msg, Throwable t) {
		println(id, msg + " " + t);
	}

	public static void println(String id, int sec, String msg) {
		if (checkOk(id, sec)) {
			println(id, msg);
		}
	}

	public static void println(String id, int sec, Throwable t) {
		println(id, sec, String.valueOf(t));
	}

	public static void println(String id, int sec, String msg, Throwable t) {
		println(id, sec, msg + " " + t);
	}
}
