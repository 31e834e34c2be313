/*
 * Passes a ClientResponse between two points on the same thread through a static ThreadLocal. get
 * takes the value out and clears it, so a second get returns null until the next put.
 */
package valvadex.spring4_0;

import org.springframework.web.reactive.function.client.ClientResponse;

public class StaticThreadLocal {
	public static ThreadLocal<ClientResponse> cache = new ThreadLocal<ClientResponse>();
	public static void put(ClientResponse b){
		cache.set(b);
	}
	public static ClientResponse get(){
		ClientResponse b= cache.get();
		cache.set(null);
		return b;
	}

	public static ThreadLocal<Long> stepIdTable = new ThreadLocal<Long>();
}
