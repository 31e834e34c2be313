/* Stand-in for the Valvadex agent: random positive ids. */
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
	public static long next() {
		long k;
		do {
			k = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
		} while (k == 0);
		return k;
	}
}
