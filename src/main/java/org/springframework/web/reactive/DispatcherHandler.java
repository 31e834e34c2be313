/*
 * Continues a trace across a server hop: the transaction id in the request header selects an
 * existing TraceContext, which is attached to the thread while OriginMethod.call() builds the
 * response Mono. The Mono is then wrapped so the context follows its later execution.
 */
package org.springframework.web.reactive;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.spring4_0.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public class DispatcherHandler{
	public Mono<Void> handle(ServerWebExchange exchange){
		ServerHttpRequest req = exchange.getRequest();
		
		TraceContext ctx = null;
		String txid = req.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
		if (txid!=null){
			long gxid = CastUtil.clong(txid);
			// A zero id is never looked up, so a header that converts to 0 leaves ctx null and the
			// request untraced.
			if(gxid!=0) {
				ctx = TraceContextManager.getContext(gxid);
			}
		}
		
		if(ctx!=null){
			// Storing the id as an exchange attribute keeps it available to later code that reads
			// the exchange.
			exchange.getAttributes().put(WeaveConf.wtp_tx_exchange, String.valueOf(ctx.txid));
			TraceContextManager.attach(ctx);
		}
		
		HookReactive.hookOperator();
		Mono<Void> rtn=OriginMethod.call();
		if(ctx==null)
			return rtn;
		// The context stays attached only while the Mono is assembled; traceSubscriber receives
		// ctx explicitly for the work done on subscription.
		TraceContextManager.detach();
		return HookReactive.traceSubscriber(rtn, ctx);
	}
}
