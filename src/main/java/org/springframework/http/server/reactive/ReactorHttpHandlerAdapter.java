/*
 * Starts a transaction for each incoming Reactor Netty request unless its headers already name a
 * live one. The new transaction id is written into the request headers under
 * WeaveConf.wtp_tx_exchange, where the gateway filter and the header adapters look it up. When no
 * context exists, the Mono from OriginMethod.call() is returned unchanged. Otherwise the context
 * is detached from the current thread, and the Mono is wrapped by HookReactive.traceSubscriber
 * with that context.
 */
package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.reactive.HookReactive;
import valvadex.spring4_0.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public class ReactorHttpHandlerAdapter {
    /**
     * Allows 11 logged failures, because the check errorCount-- >= 0 passes for the values 10 down
     * to 0.
     */
    static int errorCount = 10;

    /**
     * start a transaction if the exchange header names no running transaction
     * Hook operator
     * trace Mono : subscribe()
     */
    public Mono<Void> apply(HttpServerRequest request, HttpServerResponse response) {
        TraceContext ctx = null;
        try {
            if (WeaveConf.springboot_reactor_handler_enabled) {
                boolean isTx = false;
                String rawTids = request.requestHeaders().get(WeaveConf.wtp_tx_exchange);
                // A header naming an id that has no known context counts as no transaction, so a
                // new one is started.
                if (rawTids != null) {
                    ctx = TraceContextManager.getContext(CastUtil.clong(rawTids));
                    if (ctx != null) {
                        isTx = true;
                    }
                }

                if (isTx == false) {
                    ctx = TxTrace.startHttpTx(new RequestReact(request), new ResponseReact(response));
                    if (ctx != null) {
                        HookReactive.hookOperator(); //Closure 등록, Hook
                        try {
                            String exchangeId = Long.toString(ctx.txid);
                            request.requestHeaders().set(WeaveConf.wtp_tx_exchange, exchangeId);
                        } catch(Throwable t) {
                            if (errorCount-- >= 0) {
                                Logger.println("spring-boot-4.0", t);
                            }
                        }
                    }
                }
            }
        } catch(Throwable tt) {

        }

        // Called even when setup throws, because the outer catch swallows every Throwable.
        Mono<Void> call = OriginMethod.call();

        if (ctx == null) {
            return call;
        }

        // The context is not left attached to this thread. It is handed to traceSubscriber
        // explicitly instead.
        TraceContextManager.detach();

        return HookReactive.traceSubscriber(call, ctx);
    }
}
