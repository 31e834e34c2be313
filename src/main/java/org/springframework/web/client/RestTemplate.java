/*
 * Traces RestTemplate.execute in one of two ways, chosen by
 * WeaveConf.trace_resttemplate_interceptor_enabled. When the setting is on, an interceptor is
 * registered on the template once, tracked by a volatile flag, and execute records nothing itself.
 * Otherwise, when the thread has a trace context, execute builds an HttpCallSpec from the URL and
 * wraps the caller's RequestCallback and ResponseExtractor. The wrapped callback writes trace
 * headers through $$transfer and starts the HTTP-call record; the wrapped extractor captures
 * status and message. The finally block closes the record with those values and any
 * RestClientException.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring4_0.WeaveConf;
import valvadex.spring4_0.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {

    /**
     * Volatile, so a registration made on one thread is visible to the others; it is set only
     * after registerInterceptor returns.
     */
    private volatile boolean valvadex_interceptor_added = false;

    @Nullable
    public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback,
                         @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {

        OBJECT oHttpCallCtx = new OBJECT();
        RestClientException thrown = null;
        INT status = new INT();
        OBJECT oMsg = new OBJECT();
        // Read once into a local, so the setup and the finally block take the same branch even if
        // the setting changes mid-call.
        final boolean trace_resttemplate_interceptor_enabled = WeaveConf.trace_resttemplate_interceptor_enabled;

        try {
            if (trace_resttemplate_interceptor_enabled) {
                if (!valvadex_interceptor_added) {
                    ValvadexRestTemplateInterceptor.registerInterceptor(this);
                    this.valvadex_interceptor_added = true;
                }
            } else {
                TraceContext fctx = TraceContextManager.getLocalContext();
                if (fctx != null) {
                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "RestTemplate";
                    try {
                        URL _url = new URL(url);
                        spec.url = _url.getPath();
                        if (StringUtil.isEmpty(spec.url))
                            spec.url = "/";
                        spec.host = _url.getHost();
                        spec.port = _url.getPort();
                        // A URL with no explicit port gets 443 for https and 80 for http or any
                        // other scheme.
                        if (spec.port <= 0) {
                            if ("https".equals(_url.getProtocol()))
                                spec.port = 443;
                            else
                                spec.port = 80;
                        }
                    } catch (Exception e) {
                        // An unparseable URL is recorded with empty path and host, but the call is
                        // still traced.
                        spec.url = "";
                        spec.host = "";
                    }

                    // URI variables are joined with commas, so (5, "x") becomes "5,x".
                    if (uriVariables != null && uriVariables.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < uriVariables.length; i++) {
                            if (i > 0)
                                sb.append(",");
                            sb.append(uriVariables[i]);
                        }
                        spec.parameter = sb.toString();
                    }

                    // the original execute receives these two, which hand on to the caller's own
                    final RequestCallback callerCallback = requestCallback;
                    final ResponseExtractor<T> callerExtractor = responseExtractor;
                    // The record starts only when the request is being written, so a call that
                    // fails before then leaves oHttpCallCtx null; the step id returned by
                    // $$transfer, 0 when mtrace is off, becomes spec.stepId.
                    requestCallback = new RequestCallback() {
                        @Override
                        public void doWithRequest(ClientHttpRequest request) throws IOException {
                            spec.stepId = RestTemplate.$$transfer(request.getHeaders(), fctx);
                            oHttpCallCtx.value = TxHttpC.startHttpCall(spec);
                            if (callerCallback != null) {
                                callerCallback.doWithRequest(request);
                            }
                        }
                    };

                    responseExtractor = new ResponseExtractor<T>() {
                        @Override
                        public T extractData(ClientHttpResponse response) throws IOException {
                            try {
                                status.value = response.getStatusCode().value();
                                // Status 200 carries no message; any other status keeps the
                                // response's status text. A failure here leaves status 0 and does
                                // not stop extraction.
                                oMsg.value = (status.value == 200) ? null : response.getStatusText();
                            } catch (Throwable t) {
                            }
                            // With no caller extractor, the wrapper returns null.
                            return callerExtractor == null ? null : callerExtractor.extractData(response);
                        }
                    };
                }
            }

            return OriginMethod.callRestClientException();

        } catch (RestClientException e) {
            thrown = e;
            throw e;
        } finally {
            if (!trace_resttemplate_interceptor_enabled) {
                try {
                    // When no context existed or the callback never ran, oHttpCallCtx.value is
                    // still null here; any error while closing is ignored.
                    TxHttpC.endHttpCall((HttpcContext) oHttpCallCtx.value, status.value, (String) oMsg.value, thrown);
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Unlike $transfer in DefaultRestClient, this always adds headers and never replaces them. It
     * draws a new step id whenever mtrace is on, even if no header uses it, and returns 0 when
     * mtrace is off or anything throws.
     */
    public static long $$transfer(HttpHeaders headers, TraceContext ctx) {
        try {
            if (!ConfMTrace.mtrace_enabled) {
                return 0;
            }
            headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled) {
                headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }
            long stepId = TraceContext.getNextCallerStepId();
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }
            if (ConfMTrace.mtrace_traceparent_enabled) {
                String p = ctx.trasferMTID_TRACEPARENT(stepId);
                if (p != null) {
                    headers.add(ConfMTrace._trace_mtrace_traceparent_key, p);
                }
            }
            return stepId;
        } catch (Throwable t) {
            return 0L;
        }
    }

}
