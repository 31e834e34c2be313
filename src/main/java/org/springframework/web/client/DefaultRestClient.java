/*
 * Traces outgoing calls made through Spring's RestClient. exchangeInternal opens an HTTP-call
 * record for the host, port and path of the request URI when the thread has a trace context that
 * is not flagged as an LLM call. It then runs the exchange and, in its finally block, closes the
 * record with the status that applyStatusHandlers left in the context's option. initHeaders copies
 * the request headers and adds distributed-trace headers through $transfer when mtrace is enabled.
 * $transfer reads the step id that exchangeInternal stored in httpc_stepId, which ties the caller
 * and traceparent headers to the recorded call.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.OBJECT;

@Weaving
final class DefaultRestClient {

    public Object statValue;

    /**
     * Replaced on every traced exchangeInternal call and read by applyStatusHandlers; as a single
     * field on the client it refers to the most recently traced call and stays non-null once one
     * has been traced.
     */
    public WeaveStat classWeaveStat;

    /**
     * Pairs a call's HTTP-call context with the response spec that handled it; responseSpec starts
     * null and is filled in by applyStatusHandlers.
     */
    public class WeaveStat {
        public HttpcContext httpcContext;
        public DefaultResponseSpec responseSpec;

        WeaveStat(HttpcContext httpcContext) {
            this.httpcContext = httpcContext;
            this.responseSpec = null;
        }
    }

    @Weaving
    private abstract class DefaultRequestBodyUriSpec implements RestClient.RequestBodyUriSpec {

        public RestClient.ResponseSpec retrieve() {
            return OriginMethod.call();
        }

        private <T> T exchangeInternal(RestClient.RequestHeadersSpec.ExchangeFunction<T> exchangeFunction, boolean echoRequestHeadersOnError) {
            TraceContext fctx = TraceContextManager.getLocalContext();
            OBJECT ctxOBJ = new OBJECT();

            try {
                // Without a context, or for an LLM call, ctxOBJ.value stays null, so the finally
                // block below records nothing.
                if (fctx != null && !fctx.is_llm_call) {
                    URI uri = initUri();
                    // URI.getPort gives -1 when the URI names no port, which is recorded as 0; a
                    // URI with scheme https and no port is therefore logged with port 0, not 443.
                    int port = uri.getPort() < 0 ? 0 : uri.getPort();
                    String path = uri.getPath();

                    // A URI with no path, such as scheme plus host only, is recorded as "/".
                    if (path == null || path.length() == 0) {
                        path = "/";
                    }
                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "RestClient";
                    spec.host = uri.getHost();
                    spec.port = port;
                    spec.url = path;
                    spec.stepId = TraceContext.getNextCallerStepId();

                    // Stored on the context so $transfer can put this step id into the caller and
                    // traceparent headers.
                    fctx.httpc_stepId = spec.stepId;
                    ctxOBJ.value = TxHttpC.startHttpCall(spec);

                    WeaveStat weaveStat = new WeaveStat((HttpcContext) ctxOBJ.value);
                    classWeaveStat = weaveStat;
                }
            } catch (Throwable t) {
                // A failure while setting up tracing is only logged; the exchange still runs,
                // untraced.
                Logger.println("spring-boot-4.0", t);
            }

            // Holds the throwable so the finally block can pass it to endHttpc; it stays null on
            // success.
            OBJECT thrOBJ = new OBJECT();
            try {
                return OriginMethod.call();
            } catch (Throwable t) {
                thrOBJ.value = t;
                throw t;
            } finally {
                try {
                    if (fctx != null && ctxOBJ.value != null) {
                        // applyStatusHandlers fills option only while it is null, so clearing it
                        // here lets the next call on this context register its own spec instead of
                        // reading this one.
                        DefaultResponseSpec optionOBJ = (DefaultResponseSpec) fctx.option;
                        fctx.option = null;
                        if (optionOBJ != null) {
                            int status = optionOBJ.weaveStatus;

                            // A reason phrase is looked up only for codes other than 200; a code
                            // HttpStatus does not know has none.
                            HttpStatus httpStatus = HttpStatus.resolve(status);
                            String msg = status == 200 || httpStatus == null ? null : httpStatus.getReasonPhrase();

                            // For example, status 404 is reported with the phrase "Not Found", and
                            // 200 with no message.
                            TxHttpC.endHttpc(ctxOBJ.value, status, msg, (Throwable) thrOBJ.value);
                        } else {
                            // When no response spec reached option, the call is closed as status
                            // 200 along with whatever throwable was caught.
                            TxHttpC.endHttpc(ctxOBJ.value, 200, null, (Throwable) thrOBJ.value);
                        }
                    }
                } catch (Throwable t) {
                    Logger.println("spring-boot-4.0", t);
                }
            }
        }

        private URI initUri() {
            return OriginMethod.call();
        }

        private HttpHeaders initHeaders() {
            // Trace headers go into a new HttpHeaders holding a copy of the request's headers; a
            // null origin yields only the trace headers. If anything fails, the failure is logged
            // and the untouched origin is returned.
            HttpHeaders origin = OriginMethod.call();
            if (ConfMTrace.mtrace_enabled) {
                try {
                    HttpHeaders headers = new HttpHeaders();
                    if (origin != null) {
                        headers.putAll(origin);
                    }
                    $transfer(headers);
                    return headers;
                } catch (Throwable t) {
                    Logger.println("RestClient", 10, t);
                }
            }
            return origin;
        }

        /**
         * For each trace header, an existing value is replaced; otherwise the header is added only
         * when its feature flag is on, except the POID header, which is always written.
         */
        private void $transfer(HttpHeaders headers) {
            try {
                long caller = 0L;
                if (ConfMTrace.mtrace_enabled) {
                    TraceContext fctx = TraceContextManager.getLocalContext();
                    if (fctx != null) {
                        TraceHttpc.setRatedMtraceKey(fctx);

                        if (headers.containsHeader(ConfMTrace._trace_mtrace_poid_key))
                            headers.set(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                        else
                            headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

                        // An existing spec header is overwritten; a missing one is added only when
                        // stat_mtrace_enabled is on.
                        if (headers.containsHeader(ConfMTrace._trace_mtrace_spec_key1))
                            headers.set(ConfMTrace._trace_mtrace_spec_key1, fctx.transferSPEC_URL1());
                        else if (ConfMTrace.stat_mtrace_enabled)
                            headers.add(ConfMTrace._trace_mtrace_spec_key1, fctx.transferSPEC_URL1());

                        // The step id comes from exchangeInternal; when no traced exchange set it,
                        // it is 0.
                        caller = fctx.httpc_stepId;
                        // The caller header is added only when mtid tracing is on and the context
                        // has a non-zero mtid.
                        if (headers.containsHeader(ConfMTrace._trace_mtrace_caller_key))
                            headers.set(ConfMTrace._trace_mtrace_caller_key,
                                    fctx.transferMTID_CALLERTX(caller));
                        else if (ConfMTrace.mtid_mtrace_enabled && fctx.mtid != 0L) {
                            headers.add(ConfMTrace._trace_mtrace_caller_key,
                                    fctx.transferMTID_CALLERTX(caller));
                        }

                        if (headers.containsHeader(ConfMTrace._trace_mtrace_traceparent_key)) {
                            String p = fctx.trasferMTID_TRACEPARENT(caller);
                            // A null traceparent leaves any existing header value in place.
                            if (p != null)
                                headers.set(ConfMTrace._trace_mtrace_traceparent_key, p);
                        } else if (ConfMTrace.mtrace_traceparent_enabled) {
                            String p = fctx.trasferMTID_TRACEPARENT(caller);
                            if (p != null)
                                headers.add(ConfMTrace._trace_mtrace_traceparent_key, p);
                        }

                        // Reset so a later header build on this context does not reuse this call's
                        // step id.
                        fctx.httpc_stepId = 0;
                    }
                }
            } catch (Throwable t) {
                Logger.println("A134", 10, t);
            }
        }
    }


    @Weaving
    private abstract class DefaultResponseSpec implements RestClient.ResponseSpec {

        /**
         * Response status code; it stays 0 if reading the status throws IOException.
         */
        public int weaveStatus;
        public String statusText;

        /**
         * Captures the status that exchangeInternal reads in its finally block, before the status
         * handlers run. Only the first spec on a context is kept in option.
         */
        private void applyStatusHandlers(HttpRequest httpRequest, ClientHttpResponse clientResponse) {
            try {
                this.weaveStatus = clientResponse.getStatusCode().value();
                this.statusText = clientResponse.getStatusText();
            } catch (IOException e) {
                Logger.println("DefaultResponseSpec", 10, e);
            }

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null && ctx.option == null) {
                ctx.option = this;
            }
            // only set when the call was traced in exchangeInternal
            if (classWeaveStat != null) {
                classWeaveStat.responseSpec = this;
            }
            // Runs the wrapped status handling after the status and text have been captured and
            // the spec registered.
            OriginMethod.call();
        }
    }
}
