/*
 * Adapts a reactive ServerHttpResponse to the agent's Response interface. It reads the status and
 * headers, and returns false for every redirect, message, HTML and cookie action.
 */
package valvadex.spring4_0;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

public class ResponseW implements Response {
	private ServerHttpResponse resp;
	public ResponseW(ServerHttpResponse resp) {
		this.resp = resp;
	}
	/**
	 * Returns 0 if the status cannot be read, for example when getStatusCode fails at runtime.
	 * Each failure decrements logCount, and only the first 10 failures are logged.
	 */
	public int getStatus() {
		try {
			return resp.getStatusCode().value();
		} catch (Throwable e) {
			if (logCount-- > 0) {
				Logger.println("Spring Boot 4.x", "invalid spring-boot plugin version: " + e.toString());
			}
			return 0;
		}
	}
	private static int logCount = 10;

	public boolean sendRedirect(String message) {
		return false;
	}

	public boolean sendMessage(String message) {
		return false;
	}

	public boolean sendHtml(String html) {
		return false;
	}

	public String getHeader(String key) {
		return resp.getHeaders().getFirst(key);
	}

	public boolean setNewClientCookie(long gid) {
		return false;
	}
}
