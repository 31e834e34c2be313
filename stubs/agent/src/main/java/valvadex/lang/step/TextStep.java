/* Stand-in for the Valvadex agent: a step that the agent describes itself (HTTPC, FETCH, METHOD). */
package valvadex.lang.step;

public class TextStep extends Step {
	private final String text;

	public TextStep(int start_time, String text) {
		this.start_time = start_time;
		this.text = text;
	}

	public String text() {
		return text;
	}
}
