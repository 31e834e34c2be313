/*
 * Drives Spring Security's form-login filter with an authentication manager that always rejects,
 * then checks which transaction the BadCredentialsException is recorded on. Either the transaction
 * attached to the thread receives it, or, when the thread has none, the one named by the WTP-TXID
 * request attribute.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.test.Reports.*;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class AuthenticationFailureTest {
	UsernamePasswordAuthenticationFilter filter = new UsernamePasswordAuthenticationFilter(auth -> {
		throw new BadCredentialsException("bad password");
	});

	MockHttpServletResponse login(Object wtpTxid) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
		request.setParameter("username", "u");
		request.setParameter("password", "p");
		// Set even when null, so the attached-transaction case names no transaction through the
		// request.
		request.setAttribute("WTP-TXID", wtpTxid);
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain());
		return response;
	}

	@Test
	void failureIsTheAttachedTransactionsError() throws Exception {
		// The rejected login is answered with 401.
		String tx = inTx("auth-attached", ctx -> assertEquals(401, login(null).getStatus()));
		assertTrue(tx.contains("error=org.springframework.security.authentication.BadCredentialsException: bad password"), tx);
	}

	@Test
	void failureIsTheErrorOfTheTransactionNamedByTheRequest() throws Exception {
		TraceContext ctx = TxTrace.startTx("auth-by-txid");
		// Detached, so only the request attribute can lead the failure to this transaction.
		TraceContextManager.detach();
		assertEquals(401, login(ctx.txid).getStatus());
		TxTrace.endTx(ctx, null);
		assertTrue(awaitTx("TX auth-by-txid ").contains("error=org.springframework.security.authentication.BadCredentialsException"));

		TraceContext other = TxTrace.startTx("auth-by-text");
		TraceContextManager.detach();
		// The same txid as a String; the report is expected to show error=null, so only a Long
		// attribute names a transaction.
		assertEquals(401, login(Long.toString(other.txid)).getStatus());
		TxTrace.endTx(other, null);
		assertTrue(awaitTx("TX auth-by-text ").contains("error=null"));
	}
}
