/* Stand-in for the Valvadex agent: an HTTP call in progress. */
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public final TraceContext ctx;
	public final HttpCallSpec spec;
	public final int start_time;

	public HttpcContext(TraceContext ctx, HttpCallSpec spec) {
		this.ctx = ctx;
		this.spec = spec;
		this.start_time = ctx.getElapsedTime();
	}
}
