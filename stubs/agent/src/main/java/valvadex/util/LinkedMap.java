/* Stand-in for the Valvadex agent: a map that drops its oldest entries past a maximum size. */
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedMap<K, V> extends LinkedHashMap<K, V> {
	private int max = Integer.MAX_VALUE;

	public LinkedMap() {
	}

	public LinkedMap(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

	public LinkedMap<K, V> setMax(int max) {
		this.max = max;
		return this;
	}

	public boolean isFull() {
		return size() >= max;
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > max;
	}
}
