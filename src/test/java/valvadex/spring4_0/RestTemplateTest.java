/*
 * Checks that RestTemplate calls made inside a transaction appear as HTTPC steps with their URI
 * variables, errors, multi-trace headers and, when enabled, the interceptor. It also checks that a
 * call outside any transaction goes out without multi-trace headers. The class owns the Backend
 * that the RestClient and WebClient tests use.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.test.Reports.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import valvadex.agent.conf.ConfMTrace;
import valvadex.test.Backend;

public class RestTemplateTest {
	static Backend backend;
	RestTemplate rest = new RestTemplate();

	static {
		try {
			// Started once when the class loads, on a free port chosen by the system; the shown
			// code never stops it, so it serves every test class in the run.
			backend = new Backend();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@AfterEach
	void reset() {
		ConfMTrace.mtrace_enabled = false;
		WeaveConf.trace_resttemplate_interceptor_enabled = false;
		WeaveConf.trace_resttemplate_query_string_enabled = false;
	}

	@Test
	void callWithUriVariablesIsAStep() throws Exception {
		String tx = inTx("rt-get", ctx -> assertEquals("ok", rest.getForObject(backend.url("/items/{id}?q={q}"), String.class, 7, "x")));
		// The step keeps the path template without its query part and lists the URI variables 7
		// and x in brackets.
		assertTrue(tx.contains("  HTTPC RestTemplate " + backend.hostPort() + "/items/{id} [7,x] status=200 "), tx);
	}

	@Test
	void notFoundIsAStepWithItsError() throws Exception {
		String tx = inTx("rt-404", ctx -> assertThrows(HttpClientErrorException.NotFound.class,
				() -> rest.getForObject(backend.url("/missing"), String.class)));
		assertTrue(tx.matches("(?s).*HTTPC RestTemplate \\S+/missing .*error=\\S+NotFound: 404.*"), tx);
	}

	@Test
	void multiTraceHeadersCarryTheStepId() throws Exception {
		ConfMTrace.mtrace_enabled = true;
		String tx = inTx("rt-mtrace", ctx -> {
			ctx.mtid = 42;
			rest.getForObject(backend.url("/m"), String.class);
		});
		assertNotNull(backend.lastHeaders.getFirst(ConfMTrace._trace_mtrace_poid_key));
		assertTrue(tx.contains("/m status=200 ") && tx.contains(" step=" + backend.callerStep() + "\n"), tx);
	}

	@Test
	void interceptorRecordsTheStepWhenEnabled() throws Exception {
		WeaveConf.trace_resttemplate_interceptor_enabled = true;
		String tx = inTx("rt-interceptor", ctx -> {
			rest.getForObject(backend.url("/i?a=1"), String.class);
			// Switched on between the two calls, so the first step shows /i without its query and
			// the second keeps ?b=2.
			WeaveConf.trace_resttemplate_query_string_enabled = true;
			rest.getForObject(backend.url("/q?b=2"), String.class);
		});
		// Two calls still leave exactly one such interceptor on this RestTemplate.
		assertEquals(1, rest.getInterceptors().stream().filter(i -> i instanceof ValvadexRestTemplateInterceptor).count());
		assertTrue(tx.contains("HTTPC RestTemplate " + backend.hostPort() + "/i status=200 "), tx);
		assertTrue(tx.contains("/q?b=2 status=200 "), tx);
	}

	@Test
	void withoutTransactionTheCallIsUntouched() throws Exception {
		ConfMTrace.mtrace_enabled = true;
		assertEquals("ok", rest.getForObject(backend.url("/plain"), String.class));
		assertNull(backend.lastHeaders.getFirst(ConfMTrace._trace_mtrace_poid_key));
	}
}
