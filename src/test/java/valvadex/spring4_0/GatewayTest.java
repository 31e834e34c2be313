/*
 * Starts the gateway app on a free port with multi-transaction tracing switched on, sends requests
 * through it, then checks the gateway's transaction reports and the headers the backend received.
 * The flag is set before the app starts and cleared after it closes, so every routed call in
 * between is traced.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.test.Reports.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import valvadex.agent.conf.ConfMTrace;
import valvadex.test.Backend;

/** A small Spring Cloud Gateway app routing every path to a local backend. */
public class GatewayTest {
	static Backend backend;
	static ConfigurableApplicationContext gateway;
	static String base;

	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class GatewayApp {
		@Bean
		RouteLocator routes(RouteLocatorBuilder builder) {
			// Reads backend when the bean is built, so start must create the backend before
			// running the app.
			return builder.routes().route("backend", r -> r.path("/**").uri(backend.url(""))).build();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		backend = new Backend();
		ConfMTrace.mtrace_enabled = true;
		// Port 0 lets the server choose one, which is then read back from local.server.port.
		gateway = new SpringApplicationBuilder(GatewayApp.class).properties("server.port=0", "server.address=localhost").run();
		base = "http://localhost:" + gateway.getEnvironment().getProperty("local.server.port");
	}

	@AfterAll
	static void stop() {
		ConfMTrace.mtrace_enabled = false;
		gateway.close();
	}

	@Test
	void routedCallIsAStepAndTheBackendGetsTheTraceHeaders() throws Exception {
		assertEquals("ok", get(base + "/gw/items").body());
		String tx = awaitTx("TX GET /gw/items ");
		assertEquals(1, txs("TX GET /gw/items ").size());
		// Splitting on the step text yields one more piece than there are steps, so this checks
		// exactly one HTTPC step.
		assertEquals(1, tx.split("HTTPC SpringGateway").length - 1, tx);
		assertTrue(tx.contains("  HTTPC SpringGateway " + backend.hostPort() + "/gw/items status=200 elapsed="), tx);
		assertNotNull(backend.lastHeaders.getFirst(ConfMTrace._trace_mtrace_poid_key));
		// The step id the backend received must be the id of a step in the gateway's report.
		assertTrue(backend.callerStep() != 0 && tx.contains(" step=" + backend.callerStep() + "\n"), tx);
	}

	@Test
	void badGatewayFromTheBackendIsTheStepsStatusAndReason() throws Exception {
		// The 502 passes to the client unchanged, and the step keeps both the status and its
		// reason text.
		assertEquals(502, get(base + "/bad/gateway").statusCode());
		assertTrue(awaitTx("TX GET /bad/gateway ").contains("/bad/gateway status=502 "));
		assertTrue(awaitTx("TX GET /bad/gateway ").contains(" msg=Bad Gateway"));
	}
}
