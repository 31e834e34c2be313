/*
 * Hands each newly constructed response to a thread-local slot. ExchangeFunctions reads that slot
 * when the exchange emits, to end the HTTP-call step with this response's status code.
 */
package org.springframework.web.reactive.function.client;

import java.util.function.Supplier;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.reactive.ClientHttpResponse;

import valvadex.agent.api.weaving.Weaving;
import valvadex.spring4_0.StaticThreadLocal;

@Weaving
abstract public class DefaultClientResponse implements ClientResponse {
	
	public DefaultClientResponse(ClientHttpResponse response, ExchangeStrategies strategies,
			String logPrefix, String requestDescription, Supplier<HttpRequest> requestSupplier){
		// hand the newly created response over to the current thread
		StaticThreadLocal.put(this);
	}
}
