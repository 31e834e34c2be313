/*
 * Extends the Netty headers adapter constructor. When the given headers carry a transaction id
 * under WeaveConf.wtp_tx_exchange and ConfMTrace.mtrace_enabled is set, the propagation values
 * from $transfer are written back into those same headers. $transfer also stores the caller step
 * id in ctx.httpc_stepId, where the gateway routing filter reads it as the step of its HTTP call.
 */
package org.springframework.http.server.reactive;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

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
final class NettyHeadersAdapter{
    private HttpHeaders headers;

    NettyHeadersAdapter(HttpHeaders headers) {
        TraceContext ctx = null;
        try {
            // A missing or empty id leaves ctx null, and the headers are left unchanged.
            String rawTids = headers.get(WeaveConf.wtp_tx_exchange);
            if (rawTids != null && rawTids.length() > 0) {
                ctx = TraceContextManager.getContext(CastUtil.clong(rawTids));
            }

            if (ctx != null && ConfMTrace.mtrace_enabled) {
                Map<String, String> httpc_args = new HashMap<>();
                $transfer(ctx, httpc_args);

                for (Map.Entry<String, String> ent : httpc_args.entrySet()) {
                    // Netty's set replaces any existing value for the key instead of adding a
                    // second one.
                    headers.set(ent.getKey(), ent.getValue());
                }
            }
        } catch(Throwable ignored) {
            // errLogCount is static, so every instance shares one budget of at most 30 logged
            // failures.
            if (Logger.checkOk(NettyHeadersAdapter.class.getSimpleName(), 10) && errLogCount > 0) {
                Logger.println(NettyHeadersAdapter.class.getSimpleName(), ignored);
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
                    callerStepId = TraceContext.getNextCallerStepId();

                    // The caller key carries the same step id that is returned and then stored on
                    // the context.
                    httpc_args.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(callerStepId));
                }
            }

            // The traceparent is requested even when callerStepId is 0, and is skipped only when it
            // comes back null.
            if (ConfMTrace.mtrace_traceparent_enabled) {
                String traceParent = ctx.trasferMTID_TRACEPARENT(callerStepId);
                if (traceParent != null) {
                    httpc_args.put(ConfMTrace._trace_mtrace_traceparent_key, traceParent);
                }
            }

            // Stored even when it is 0, so a context without an mtid clears any step id left by an
            // earlier call.
            ctx.httpc_stepId = callerStepId;
        } catch(Throwable t) {
            Logger.println("SpringGW", 10, "transfer: "+ t);
        }

        return callerStepId;
    }
}
