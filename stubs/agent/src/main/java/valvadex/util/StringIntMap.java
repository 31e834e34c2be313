/* Stand-in for the Valvadex agent: a map from names to ints. */
package valvadex.util;

import java.util.HashMap;

public class StringIntMap extends HashMap<String, Integer> {
}
