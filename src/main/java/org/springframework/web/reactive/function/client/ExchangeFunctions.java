package org.springframework.web.reactive.function.client;

import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring4_0.StaticThreadLocal;

@Weaving
abstract public class ExchangeFunctions {

	@Weaving
	private static class DefaultExchangeFunction {

		/**
		 * Records the exchange as an HTTP-call step of the current transaction. The step ends with
		 * the status of the response that DefaultClientResponse hands over on the thread that
		 * receives it, or with the error of a failed exchange.
		 */
		public Mono<ClientResponse> exchange(ClientRequest clientRequest) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return OriginMethod.call();
			}
			URI uri = clientRequest.url();
			HttpCallSpec spec = new HttpCallSpec();
			spec.driver = "WebClient";
			spec.host = uri.getHost();
			spec.port = uri.getPort();
			spec.url = uri.getPath();
			if (ConfMTrace.mtrace_enabled) {
				// a request's headers are read-only; the original exchange receives a copy with the trace headers
				HttpHeaders trace = new HttpHeaders();
				spec.stepId = RestTemplate.$$transfer(trace, ctx);
				clientRequest = ClientRequest.from(clientRequest).headers(headers -> headers.addAll(trace)).build();
			}
			HttpcContext hctx = TxHttpC.startHttpCall(spec);
			Mono<ClientResponse> response = OriginMethod.call();
			return response.doOnNext(r -> TxHttpC.endHttpCall(hctx, ClientResponseUtil.statusCode(StaticThreadLocal.get()), null, null))
					.doOnError(t -> TxHttpC.endHttpCall(hctx, 0, null, t));
		}
	}
}
