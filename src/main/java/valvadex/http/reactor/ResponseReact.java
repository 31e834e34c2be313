/*
 * Exposes a reactor-netty HttpServerResponse to the agent's Response interface. It reads only the
 * status and headers, and each action method reports false without writing anything.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Response;

public class ResponseReact implements Response {

	private HttpServerResponse resp;

	public ResponseReact(HttpServerResponse resp) {
		this.resp = resp;
	}

	@Override
	public int getStatus() {
		// Any failure while reading the status yields 0.
		try{
			return resp.status().code();
		}catch(Throwable t){
			return 0;
		}
	}

	@Override
	public boolean sendRedirect(String url) {
		return false;
	}

	@Override
	public boolean setNewClientCookie(long ttid) {
		return false;
	}

	@Override
	public boolean sendHtml(String html) {
		return false;
	}

	@Override
	public boolean sendMessage(String msg) {
		return false;
	}

	@Override
	public String getHeader(String key) {
		return resp.responseHeaders().get(key);
	}
}
