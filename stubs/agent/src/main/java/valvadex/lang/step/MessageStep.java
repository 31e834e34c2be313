/* Stand-in for the Valvadex agent: a message step whose title is a registered text. */
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MessageStep extends Step {
	public int hash;
	public String desc;

	public String text() {
		return "MSG " + DataTextAgent.MESSAGE.get(hash) + " " + desc;
	}
}
