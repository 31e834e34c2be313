/*
 * Checks that WebClient exchanges inside a transaction become HTTPC steps with their status,
 * including a 404 and a refused connection, and that multi-trace headers reach the backend.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.test.Reports.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClient;

import valvadex.agent.conf.ConfMTrace;

public class WebClientTest {
	WebClient client = WebClient.create();

	@AfterEach
	void reset() {
		ConfMTrace.mtrace_enabled = false;
	}

	void get(String url) {
		// Blocks until the exchange ends; onErrorComplete swallows the 404 and connection errors,
		// so the tests judge only the report.
		client.get().uri(url).retrieve().toBodilessEntity().onErrorComplete().block();
	}

	@Test
	void exchangeIsAStepWithItsStatus() throws Exception {
		String tx = inTx("wc-get", ctx -> {
			get(RestTemplateTest.backend.url("/wc"));
			get(RestTemplateTest.backend.url("/missing"));
		});
		// The number of split pieces minus one is how often the /wc line occurs, so a step
		// recorded twice fails.
		assertEquals(1, tx.split("HTTPC WebClient " + RestTemplateTest.backend.hostPort() + "/wc status=200 ").length - 1, tx);
		assertTrue(tx.contains("HTTPC WebClient " + RestTemplateTest.backend.hostPort() + "/missing status=404 "), tx);
	}

	@Test
	void refusedConnectionIsAStepWithItsError() throws Exception {
		int port;
		// Binding port 0 yields a free port, which is closed again at once so nothing listens
		// there.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String tx = inTx("wc-refused", ctx -> get("http://localhost:" + port + "/none"));
		assertTrue(tx.matches("(?s).*HTTPC WebClient localhost:" + port + "/none status=0 .*error=.*Connection refused.*"), tx);
	}

	@Test
	void multiTraceHeadersAreSent() throws Exception {
		ConfMTrace.mtrace_enabled = true;
		String tx = inTx("wc-mtrace", ctx -> {
			ctx.mtid = 44;
			get(RestTemplateTest.backend.url("/m"));
		});
		assertTrue(tx.contains(" step=" + RestTemplateTest.backend.callerStep() + "\n"), tx);
	}
}
