/*
 * Wraps the gateway routing filter so the downstream HTTP call is recorded as a step of a traced
 * transaction. filter finds the transaction context by the id stored under
 * WeaveConf.wtp_tx_exchange, attaches that context, and opens an HTTP-call record built from the
 * routed URL. The Mono from OriginMethod.call() is then returned with two callbacks: an error
 * callback that stores the failure, and a finally callback that reads the client response status
 * and closes the record. The TrxStat instance is the state passed from the start step to those
 * callbacks.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.util.Map;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.spring4_0.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {

	public Mono<Void> filter(ServerWebExchange exchange, final GatewayFilterChain chain) {
        // Created before the try so both lambdas below can capture it. If setup fails, it stays as
        // created, and endHttpCall still runs with its values.
        TrxStat stat = new TrxStat();

		try {
            TraceContext ctx = null;

			// The exchange attribute wins. The request header is read only when the attribute is
			// missing or empty. CastUtil.clong turns the id text into the long key that
			// TraceContextManager uses.
			String exchangeTxid = exchange.getAttribute(WeaveConf.wtp_tx_exchange); //방금 시작한 tx의 context를 찾고
			if (exchangeTxid != null && exchangeTxid.length() > 0) {
                ctx = TraceContextManager.getContext(CastUtil.clong(exchangeTxid));
			} else {
				exchangeTxid = exchange.getRequest().getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
				if (exchangeTxid != null && exchangeTxid.length() > 0) {
                    ctx = TraceContextManager.getContext(CastUtil.clong(exchangeTxid));
				}
			}

            if (ctx != null) {
                TraceContextManager.attach(ctx);
                HookReactive.hookOperator();

                URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
                if (requestUrl != null) {
                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "SpringGateway";
                    // Only the host, port and path of the routed URI describe the call. getPath
                    // leaves out the query string.
                    spec.host = requestUrl.getHost();
                    spec.port = requestUrl.getPort();
                    spec.url = requestUrl.getPath();
                    // The header adapters' $transfer stores this step id, which links this HTTP
                    // call to the caller id sent downstream.
                    spec.stepId = ctx.httpc_stepId;

                    stat.hctx = TxHttpC.startHttpCall(spec);

                    // Cleared after use so that this step id is consumed once.
                    ctx.httpc_stepId = 0;  // already collect step
                } else {
                    Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
                }

            }

		} catch(Throwable thr) {
			Logger.println("SpringGW", 10, "filter-start: "+ thr);
		}

		// Reached even when the setup above threw, because that try catches every Throwable. A
		// tracing error therefore does not stop routing.
		Mono< Void > f = OriginMethod.call();

		// doOnError only records the throwable. The record is closed in doFinally, which Reactor
		// runs on completion, error or cancellation.
		return f.doOnError((Throwable t) ->{
			stat.thr = t;
		}).doFinally(f_sig -> {
		    try {
                TraceContext ctx = null;
                String exchangeTxid = exchange.getAttribute(WeaveConf.wtp_tx_exchange);
                if (exchangeTxid != null && exchangeTxid.length() > 0) {
                    ctx = TraceContextManager.getContext(CastUtil.clong(exchangeTxid));
                } else {
                    exchangeTxid = exchange.getRequest().getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
                    if (exchangeTxid != null && exchangeTxid.length() > 0) {
                        ctx = TraceContextManager.getContext(CastUtil.clong(exchangeTxid));
                    }
                }

		        // CLIENT_RESPONSE_ATTR holds the Netty client response once routing got one.
		        // Without it, status leaves stat's code and reason untouched.
		        status(exchange.getAttributes().get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR), stat);

                TxHttpC.endHttpCall(stat.hctx, stat.code, stat.reason, stat.thr);
            } catch(Throwable t) {
                Logger.println("SpringGW", 10, "filter: "+ t);
            }
        });
	}

	/**
	 * Copies the numeric status into stat, and copies the reason phrase only for codes other than
	 * 200. For example, a 204 carries a reason and a 200 does not. Anything that is not an
	 * HttpClientResponse, null included, is ignored.
	 */
	private void status(Object res, TrxStat stat) {
		try {
			if (res instanceof HttpClientResponse) {
				HttpClientResponse client = (HttpClientResponse) res;
				HttpResponseStatus status = client.status();

				stat.code = status.code() ; // 200 or...
				if (stat.code != 200) {
					stat.reason = status.reasonPhrase(); // Internal Server Error
				}
			}

		} catch(Throwable t) {
			Logger.println("SpringGW", 120, "status: "+ t);
		}
	}

	/***
	 * Puts the trace propagation values for an outgoing call into httpc_args.
	 */
	private long $transfer(TraceContext ctx, Map<String, String> httpc_args) {
		long callerStepId = 0;

		try {
			// 3개 값을 전달한다
			httpc_args.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

			// Each key is added only when its switch is on. The caller key also needs a non-zero
			// mtid, and only then is a caller step id drawn, so in every other case the method
			// returns 0.
			if (ConfMTrace.stat_mtrace_enabled) {
                httpc_args.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}

			if (ConfMTrace.mtid_mtrace_enabled) {
				if (ctx.mtid != 0) {
					callerStepId = TraceContext.getNextCallerStepId();

					//다음 서버로 전달하는 호출글의 TXID
					httpc_args.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(callerStepId));
				}
			}
		} catch(Throwable t) {
			Logger.println("SpringGW", 10, "transfer: "+ t);
		}

		return callerStepId;
	}

}
