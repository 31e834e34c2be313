/* Stand-in for the Valvadex agent: child transactions linked to their parent. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxChild {
	/** Starts the child on this thread, linked to the parent's txid and step. */
	public static TraceContext startSpringAsync(TraceContext parent, String name, long stepId, long childTxid) {
		TraceContext ctx = new TraceContext(childTxid, name);
		ctx.mtid = parent.mtid;
		ctx.mcaller_txid = parent.txid;
		ctx.mcaller_stepId = stepId;
		TraceContextManager.start(ctx);
		return ctx;
	}

	public static void endChild(TraceContext ctx, Throwable thr) {
		TxTrace.endTx(ctx, thr);
	}
}
