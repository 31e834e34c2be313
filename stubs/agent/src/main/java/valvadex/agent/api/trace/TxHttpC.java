/* Stand-in for the Valvadex agent: HTTP-call steps. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.TextStep;

public class TxHttpC {
	/** Null when no transaction runs on this thread. */
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : new HttpcContext(ctx, spec);
	}

	public static void endHttpCall(HttpcContext hc, int status, String msg, Throwable thr) {
		if (hc == null) {
			return;
		}
		HttpCallSpec s = hc.spec;
		StringBuilder sb = new StringBuilder("HTTPC ").append(s.driver).append(' ')
				.append(s.host).append(':').append(s.port).append(s.url);
		if (s.parameter != null) {
			sb.append(" [").append(s.parameter).append(']');
		}
		sb.append(" status=").append(status).append(" elapsed=").append(hc.ctx.getElapsedTime() - hc.start_time)
				.append("ms step=").append(s.stepId);
		if (msg != null) {
			sb.append(" msg=").append(msg);
		}
		if (thr != null) {
			sb.append(" error=").append(thr);
		}
		hc.ctx.profile.add(new TextStep(hc.start_time, sb.toString()));
	}

	public static void endHttpc(Object hc, int status, String msg, Throwable thr) {
		endHttpCall((HttpcContext) hc, status, msg, thr);
	}
}
