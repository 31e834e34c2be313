/* Stand-in for the Valvadex agent: listeners run when settings are reloaded. */
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

	public static void add(String name, Runnable r) {
		observers.put(name, r);
	}
}
