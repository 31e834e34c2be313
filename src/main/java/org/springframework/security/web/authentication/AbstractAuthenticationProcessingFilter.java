/*
 * Records a failed login on the current request's trace before the filter's own failure handling
 * runs. The trace context is taken from the thread or, if there is none, looked up by a Long txid
 * stored in the request attribute "WTP-TXID". The failure becomes the context's exception and its
 * error stack is handled. Any error in this bookkeeping is swallowed, so the wrapped method still
 * runs.
 */
package org.springframework.security.web.authentication;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class AbstractAuthenticationProcessingFilter {

    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                              AuthenticationException failed) throws IOException, ServletException {
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) {
                Object o = request.getAttribute("WTP-TXID");
                // An absent attribute, or one that is not a Long, leaves ctx null, and then
                // nothing is recorded.
                if (o instanceof Long) {
                    long txid = (long) o;
                    ctx = TraceContextManager.getContext(txid);
                }
            }
            if (ctx != null) {
                ctx.exception = failed;
                if (ctx.exception != null) {
                    ctx.handleEndTxErrorStack(ctx.exception);
                }
            }
        } catch (Throwable t) {
        }
        // Runs the wrapped method whether or not the trace bookkeeping above succeeded.
        OriginMethod.call();
    }

}
