/* Stand-in for the Valvadex agent: multi-trace keys for an outgoing HTTP call. */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class TraceHttpc {
	/** Gives the transaction an mtid before its first outgoing call, unless one was decided already. */
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid == 0 && !ctx.mtid_build_checked && ConfMTrace.mtrace_rate > 0) {
			ctx.mtid = KeyGen.next();
		}
		ctx.mtid_build_checked = true;
	}
}
