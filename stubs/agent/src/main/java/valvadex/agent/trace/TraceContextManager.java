/* Stand-in for the Valvadex agent: the context attached to each thread and the running contexts by txid. */
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
	private static final Map<Long, TraceContext> running = new ConcurrentHashMap<>();

	/** The live context attached to this thread; an ended one counts as none. */
	public static TraceContext getLocalContext() {
		TraceContext ctx = local.get();
		if (ctx != null && ctx.closed) {
			local.remove();
			return null;
		}
		return ctx;
	}

	public static TraceContext getContext(long txid) {
		return running.get(txid);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static TraceContext detach() {
		TraceContext ctx = local.get();
		local.remove();
		return ctx;
	}

	public static void start(TraceContext ctx) {
		running.put(ctx.txid, ctx);
		local.set(ctx);
	}

	public static void end(TraceContext ctx) {
		running.remove(ctx.txid);
		if (local.get() == ctx) {
			local.remove();
		}
	}
}
