/* Stand-in for the Valvadex agent: an Iterator seen as an Enumeration. */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration implements Enumeration {
	private final Iterator it;

	public IteratorEnumeration(Iterator it) {
		this.it = it;
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public Object nextElement() {
		return it.next();
	}
}
