/* Stand-in for the Valvadex agent: a map by int key. */
package valvadex.util;

import java.util.HashMap;

public class IntKeyMap<V> extends HashMap<Integer, V> {
}
