/* Stand-in for the Valvadex agent: a bounded map from long to int, 0 for a missing key. */
package valvadex.util;

public class LongIntLinkedMap extends LinkedMap<Long, Integer> {
	public LongIntLinkedMap(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

	public LongIntLinkedMap setMax(int max) {
		super.setMax(max);
		return this;
	}

	public int get(long key) {
		Integer v = super.get(Long.valueOf(key));
		return v == null ? 0 : v;
	}

	/** Adds delta to the key's value. */
	public void add(long key, int delta) {
		put(key, get(key) + delta);
	}
}
