/*
 * The example that plays the host's part: a small WebFlux app on reactor-netty, started under the
 * agent stand-in. GET /hello makes one RestTemplate call to a small backend in the same process, so
 * each request prints one traced transaction with its HTTPC step.
 */
package example;

import static org.springframework.web.reactive.function.server.RequestPredicates.GET;
import static org.springframework.web.reactive.function.server.RouterFunctions.route;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import com.sun.net.httpserver.HttpServer;

import reactor.netty.DisposableServer;

/**
 * Starts a JDK HTTP backend on a free localhost port, then serves GET /hello on reactor-netty,
 * each request fetching the backend's reply through RestTemplate, and keeps main blocked until the
 * server is disposed.
 */
@Configuration
@EnableWebFlux
public class ExampleApp {
	static String backendUrl;

	@Bean
	public RouterFunction<ServerResponse> hello() {
		RestTemplate rest = new RestTemplate();
		return route(GET("/hello"), req -> ServerResponse.ok().bodyValue(rest.getForObject(backendUrl, String.class) + "\n"));
	}

	public static void main(String[] args) throws Exception {
		HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		backend.createContext("/", exchange -> {
			byte[] body = "hello from the backend".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		backend.start();
		backendUrl = "http://localhost:" + backend.getAddress().getPort() + "/greeting";

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApp.class);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		DisposableServer server = reactor.netty.http.server.HttpServer.create().host("localhost").port(port)
				.handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(context).build()))
				.bindNow();
		System.out.println("example listening on http://localhost:" + server.port() + "/hello");
		server.onDispose().block();
	}
}
