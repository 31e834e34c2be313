/* Stand-in for the Valvadex agent: method steps. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.TextStep;

public class TxMethod {
	public static void method(TraceContext ctx, int hash, String name, int time) {
		ctx.profile.add(new TextStep(ctx.getElapsedTime() - time, "METHOD " + name + " elapsed=" + time + "ms"));
	}
}
