/* Stand-in for the Valvadex agent: a number attribute value. */
package valvadex.lang.value;

public class DecimalValue {
	public final long value;

	public DecimalValue(long value) {
		this.value = value;
	}

	public String toString() {
		return Long.toString(value);
	}
}
