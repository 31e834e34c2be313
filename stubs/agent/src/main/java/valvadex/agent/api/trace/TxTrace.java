/* Stand-in for the Valvadex agent: starts and ends transactions; an ended one is printed as its report. */
package valvadex.agent.api.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.Step;
import valvadex.util.KeyGen;

public class TxTrace {
	/** A new transaction for the request, attached in place of whatever the thread had. */
	public static TraceContext startHttpTx(Request req, Response res) {
		String query = req.getQueryString();
		TraceContext ctx = new TraceContext(KeyGen.next(),
				req.getMethod() + " " + req.getRequestURI() + (query == null ? "" : "?" + query));
		ctx.response = res;
		if (ConfMTrace.mtrace_enabled) {
			String poid = req.getHeader(ConfMTrace._trace_mtrace_poid_key);
			if (poid != null) {
				ctx.setCallerPOID(poid);
			}
			String caller = req.getHeader(ConfMTrace._trace_mtrace_caller_key);
			if (caller != null) {
				ctx.setTransferMTID_CALLERTX(caller);
			}
			TraceHttpc.setRatedMtraceKey(ctx);
		}
		TraceContextManager.start(ctx);
		return ctx;
	}

	/** A new transaction, or null when this thread already runs a live one. */
	public static TraceContext startTx(String name) {
		if (TraceContextManager.getLocalContext() != null) {
			return null;
		}
		TraceContext ctx = new TraceContext(KeyGen.next(), name);
		TraceContextManager.start(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable thr) {
		if (ctx == null || ctx.closed) {
			return;
		}
		ctx.closed = true;
		if (thr != null) {
			ctx.exception = thr;
		}
		TraceContextManager.end(ctx);
		report(ctx);
	}

	private static void report(TraceContext ctx) {
		StringBuilder sb = new StringBuilder("[valvadex] TX ").append(ctx.name)
				.append(" txid=").append(ctx.txid)
				.append(" status=").append(ctx.response == null ? 0 : ctx.response.getStatus())
				.append(" elapsed=").append(ctx.getElapsedTime()).append("ms")
				.append(" mtid=").append(ctx.mtid)
				.append(" caller_txid=").append(ctx.mcaller_txid)
				.append(" caller_step=").append(ctx.mcaller_stepId)
				.append(" error=").append(ctx.exception).append('\n');
		synchronized (ctx.profile) {
			for (Step step : ctx.profile) {
				sb.append("  ").append(step.text().strip().replace("\n", "\n    ")).append('\n');
			}
		}
		System.out.print(sb);
		System.out.flush();
	}
}
