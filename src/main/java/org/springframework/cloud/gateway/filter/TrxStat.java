package org.springframework.cloud.gateway.filter;

import valvadex.agent.trace.HttpcContext;

/**
 * What the gateway filter learns of one routed call: its HTTP-call step, the response status and
 * reason, and the error, if any.
 */
public class TrxStat {
	public HttpcContext hctx;
	public int code;
	public String reason;
	public Throwable thr;
}
