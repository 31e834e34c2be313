/*
 * Serves a small functional WebFlux app on reactor-netty and sends it plain requests through
 * Reports.get, which opens no transaction of its own. It then waits with awaitTx for the
 * server-side report whose first line names the method, path and query. The server starts once
 * before all tests and is disposed after them. Two tests look past the report: one parses a query
 * through RequestReact over a proxy, and one reads the live exchange through the RequestW,
 * ResponseW and WebServerUtil adapters.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.web.reactive.function.server.RequestPredicates.GET;
import static org.springframework.web.reactive.function.server.RouterFunctions.route;
import static valvadex.test.Reports.*;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;

/** A WebFlux request served by reactor-netty, traced from ReactorHttpHandlerAdapter to its response. */
public class WebFluxRequestTest {
	static DisposableServer server;
	static String base;

	@Configuration
	@EnableWebFlux
	static class App {
		@Bean
		RouterFunction<ServerResponse> routes() {
			// /later answers 202 with the txid of whatever context TraceContextManager finds on
			// the thread where the delayed Mono resumes.
			return route(GET("/hello"), req -> ServerResponse.ok().bodyValue("hi"))
					.andRoute(GET("/later"), req -> Mono.delay(Duration.ofMillis(50))
							.flatMap(x -> ServerResponse.accepted().bodyValue("" + TraceContextManager.getLocalContext().txid)))
					.andRoute(GET("/boom"), req -> {
						// Thrown while the handler function runs, so the route writes no response
						// and the server replies 500.
						throw new IllegalStateException("boom");
					})
					.andRoute(GET("/adapters"), req -> {
						ServerWebExchange exchange = req.exchange();
						RequestW r = new RequestW(exchange.getRequest(), exchange);
						r.setAttribute("seen", "yes");
						String body = r.getMethod() + " " + r.getRequestURI() + " " + r.getQueryString() + " a=" + r.getParameter("a")
								+ " h=" + r.getHeader("X-Test") + " names=" + Collections.list(r.getParameterNames())
								+ " attr=" + exchange.getAttribute("seen") + " txid=" + WebServerUtil.getTxid(exchange.getRequest());
						// Set on the live response first, so ResponseW reports 203 before the
						// ServerResponse is written.
						exchange.getResponse().setRawStatusCode(203);
						return ServerResponse.status(203).bodyValue(body + " status=" + new ResponseW(exchange.getResponse()).getStatus());
					});
		}
	}

	@BeforeAll
	static void start() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(App.class);
		// Port 0 takes a free port, and bindNow blocks until the server listens, so base is valid
		// when the tests start.
		server = HttpServer.create().host("localhost").port(0)
				.handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(context).build())).bindNow();
		base = "http://localhost:" + server.port();
	}

	@AfterAll
	static void stop() {
		server.disposeNow();
	}

	@Test
	void requestEndsItsTransactionWithTheResponseStatus() throws Exception {
		assertEquals("hi", get(base + "/hello?a=1&b=2").body());
		// The trailing space ends the name, so only this exact path and query match.
		String tx = awaitTx("TX GET /hello?a=1&b=2 ");
		assertTrue(tx.contains(" status=200 "), tx);
		assertTrue(tx.contains(" error=null"), tx);
		// the handler goes on on a timer thread, which runs with the request's transaction attached
		String txid = get(base + "/later").body();
		assertTrue(awaitTx("TX GET /later ").contains(" txid=" + txid + " status=202 "));
	}

	@Test
	void twoRequestsGiveTwoTransactions() throws Exception {
		get(base + "/hello?twice");
		get(base + "/hello?twice");
		// txs does not wait, so this pause gives both reports time to be printed.
		Thread.sleep(300);
		assertEquals(2, txs("TX GET /hello?twice ").size());
		assertNotEquals(field(txs("/hello?twice").get(0), "txid"), field(txs("/hello?twice").get(1), "txid"));
	}

	@Test
	void failingHandlerEndsTheTransactionWithItsError() throws Exception {
		assertEquals(500, get(base + "/boom").statusCode());
		String tx = awaitTx("TX GET /boom ");
		assertTrue(tx.contains(" status=500 ") && tx.contains("error=java.lang.IllegalStateException: boom"), tx);
	}

	@Test
	void queryParameterWithoutValueLeavesTheOthersTheirOwn() {
		// Every method of the proxy returns the same string, so whatever RequestReact reads from
		// the request sees this path and query.
		HttpServerRequest request = (HttpServerRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServerRequest.class }, (proxy, method, args) -> "/q?flag&a=1&b=2&last");
		RequestReact r = new RequestReact(request);
		// Names without = map to an empty string and do not take the next name's value.
		assertEquals(Arrays.asList("", "1", "2", ""),
				Arrays.asList(r.getParameter("flag"), r.getParameter("a"), r.getParameter("b"), r.getParameter("last")));
	}

	@Test
	void adaptersReadTheRealExchange() throws Exception {
		String body = get(base + "/adapters?a=1&c=3", "X-Test", "v").body();
		long txid = field(awaitTx("TX GET /adapters?a=1&c=3 "), "txid");
		// The URI comes without its query and the query without its ?, and parameter names keep
		// their order. attr=yes shows that the wrapper wrote to the exchange, and the txid matches
		// the server's transaction.
		assertEquals("GET /adapters a=1&c=3 a=1 h=v names=[a, c] attr=yes txid=" + txid + " status=203", body);
	}
}
