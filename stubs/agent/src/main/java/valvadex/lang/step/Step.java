/* Stand-in for the Valvadex agent: one step of a transaction's profile. */
package valvadex.lang.step;

public abstract class Step {
	public int start_time;

	/** The step's line in the transaction report. */
	public abstract String text();
}
