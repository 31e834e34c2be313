/* Stand-in for the Valvadex agent: an Enumeration of nothing. */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EmptyEnumeration implements Enumeration {
	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		throw new NoSuchElementException();
	}
}
