/* Stand-in for the Valvadex agent: a bounded map from int to int, 0 for a missing key. */
package valvadex.util;

public class IntIntLinkedMap extends LinkedMap<Integer, Integer> {
	public IntIntLinkedMap setMax(int max) {
		super.setMax(max);
		return this;
	}

	public int get(int key) {
		Integer v = super.get(Integer.valueOf(key));
		return v == null ? 0 : v;
	}

	public void put(int key, int value) {
		super.put(key, value);
	}
}
