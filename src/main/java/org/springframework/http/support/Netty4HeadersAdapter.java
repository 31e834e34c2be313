/*
 * Extends the Netty 4 headers adapter constructor to copy a transaction's propagation values into
 * the headers. This happens when the exchange id read through this.headers resolves to a context
 * and ConfMTrace.mtrace_enabled is set. $transfer fills a map with the parent id, the optional
 * spec URL, the caller transaction id and the traceparent, and records the caller step id in
 * ctx.httpc_stepId. Each map entry is set in its own try, so one failing key does not stop the
 * rest.
 */
package org.springframework.http.support;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring4_0.WeaveConf;
import valvadex.util.CastUtil;

/***
 * Adds the trace propagation headers of the transaction named in the exchange header.
 */
@Weaving
public final class Netty4HeadersAdapter {
	
    private HttpHeaders headers;

    public Netty4HeadersAdapter(HttpHeaders headers ) {
        TraceContext ctx = null;
        try {
            String rawTids = this.headers.get(WeaveConf.wtp_tx_exchange);
            if (rawTids != null && rawTids.length() > 0) {
                ctx = TraceContextManager.getContext(CastUtil.clong(rawTids));
            }

            if ( ctx != null && ConfMTrace.mtrace_enabled) {
                Map<String, String> httpc_args = new HashMap<>();
                $transfer(ctx, httpc_args);

                Set<Map.Entry<String, String>> set = httpc_args.entrySet();
                for (Map.Entry<String, String> ent : set) {
                    try {
                        // Null keys and values are skipped here, because $transfer null-checks
                        // only the traceparent.
                        if (ent.getKey() != null && ent.getValue() != null) {
                            this.headers.set(ent.getKey(), ent.getValue());
                        }
                    } catch(Throwable ign) {
                        // A failure on one header is logged and the loop moves on. This catch and
                        // the outer one share the static budget of 30 log lines.
                        if (Logger.checkOk(Netty4HeadersAdapter.class.getSimpleName(), 10) && errLogCount > 0) {
                            Logger.println(Netty4HeadersAdapter.class.getSimpleName(), ign);
                            errLogCount--;
                        }
                    }
                }
            }
        } catch(Throwable ignored) {
            if (Logger.checkOk(Netty4HeadersAdapter.class.getSimpleName(), 10) && errLogCount > 0) {
                Logger.println(Netty4HeadersAdapter.class.getSimpleName(), ignored);
                errLogCount--;
            }
        }
    }

    static int errLogCount = 30;

    private long $transfer(TraceContext ctx, Map<String, String> httpc_args) {
        long callerStepId = 0;

        try {
            httpc_args.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

            if (ConfMTrace.stat_mtrace_enabled) {
                httpc_args.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }

            if (ConfMTrace.mtid_mtrace_enabled) {
                if (ctx.mtid != 0) {
                    // A caller step id is drawn only when mtid is non-zero. That same id then
                    // feeds both the caller key and the traceparent.
                    callerStepId = TraceContext.getNextCallerStepId();

                    httpc_args.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(callerStepId));
                }
            }

            // This step does not depend on mtid. With an mtid of 0, the traceparent is built from
            // a callerStepId of 0.
            if (ConfMTrace.mtrace_traceparent_enabled) {
                String traceParent = ctx.trasferMTID_TRACEPARENT(callerStepId);
                if (traceParent != null) {
                    httpc_args.put(ConfMTrace._trace_mtrace_traceparent_key, traceParent);
                }
            }

            // Stored even when it is 0, which replaces any earlier value on this context.
            ctx.httpc_stepId = callerStepId;
        } catch(Throwable t) {
            Logger.println("Netty4HeadersAdapter", 10, "transfer: "+ t);
        }

        return callerStepId;
    }
}
