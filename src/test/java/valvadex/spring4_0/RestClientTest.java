/*
 * Drives Spring's RestClient against the shared Backend inside transactions opened by
 * Reports.inTx, then checks the printed report for the HTTPC step line: host and port, path,
 * status, message and error. The backend is the static one in RestTemplateTest, so touching it
 * runs that class's static initializer first. ConfMTrace.mtrace_enabled is a static flag shared by
 * every test class, which is why it is switched off after each test.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.test.Reports.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;

import valvadex.agent.conf.ConfMTrace;

public class RestClientTest {
	RestClient client = RestClient.create();

	@AfterEach
	void reset() {
		ConfMTrace.mtrace_enabled = false;
	}

	String get(String path) {
		// retrieve() turns the backend's 404 for /missing into HttpClientErrorException.NotFound;
		// any other path here answers 200 with the body "ok".
		return client.get().uri(RestTemplateTest.backend.url(path)).retrieve().body(String.class);
	}

	@Test
	void retrieveIsAStep() throws Exception {
		String tx = inTx("rc-get", ctx -> assertEquals("ok", get("/rc")));
		assertTrue(tx.contains("  HTTPC RestClient " + RestTemplateTest.backend.hostPort() + "/rc status=200 "), tx);
	}

	@Test
	void notFoundIsAStepWithItsStatusAndError() throws Exception {
		String tx = inTx("rc-404", ctx -> assertThrows(HttpClientErrorException.NotFound.class, () -> get("/missing")));
		assertTrue(tx.matches("(?s).*HTTPC RestClient \\S+/missing status=404 .*msg=Not Found error=\\S+NotFound: 404.*"), tx);
	}

	@Test
	void multiTraceHeadersHaveOneValueEachAndTheStepId() throws Exception {
		ConfMTrace.mtrace_enabled = true;
		String tx = inTx("rc-mtrace", ctx -> {
			ctx.mtid = 43;
			get("/m");
		});
		assertEquals(1, RestTemplateTest.backend.lastHeaders.get(ConfMTrace._trace_mtrace_poid_key).size());
		assertEquals(1, RestTemplateTest.backend.lastHeaders.get(ConfMTrace._trace_mtrace_caller_key).size());
		assertTrue(tx.contains(" step=" + RestTemplateTest.backend.callerStep() + "\n"), tx);
	}

	@Test
	void llmCallIsNotRecorded() throws Exception {
		String tx = inTx("rc-llm", ctx -> {
			ctx.is_llm_call = true;
			get("/llm");
		});
		assertFalse(tx.contains("HTTPC"), tx);
	}
}
