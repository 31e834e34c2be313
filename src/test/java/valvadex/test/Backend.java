package valvadex.test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.conf.ConfMTrace;

/** A local HTTP server: /missing... answers 404, /bad... 502, any other path 200 "ok"; it keeps the last request's headers. */
public class Backend {
	public final HttpServer server;
	public volatile Headers lastHeaders;

	public Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : path.startsWith("/bad") ? 502 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public String hostPort() {
		return "localhost:" + server.getAddress().getPort();
	}

	/** The caller step id that the last request's multi-trace caller header carries. */
	public long callerStep() {
		return Long.parseUnsignedLong(lastHeaders.getFirst(ConfMTrace._trace_mtrace_caller_key).split(",")[2], 16);
	}
}
