/*
 * Traces outgoing RestTemplate calls. registerInterceptor adds one instance to an accessor's
 * interceptor list. intercept works only when a trace context is on the thread: it builds an
 * HttpCallSpec from the URI and adds the cross-service trace headers. It then starts the call
 * record and executes the request, and the finally block ends the record with the status and any
 * error.
 */
package valvadex.spring4_0;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.StringUtil;

public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {
	public static void registerInterceptor(Object target) {
		try {
		
			// Any failure is caught and logged, such as a target that is not an
			// InterceptingHttpAccessor.
			InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) target;
			List<ClientHttpRequestInterceptor> list = accessor.getInterceptors();
			// Registering twice has no effect, because an existing instance in the list ends the
			// method.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) instanceof ValvadexRestTemplateInterceptor) {
					return;
				}
			}
			list.add(new ValvadexRestTemplateInterceptor());
		} catch (Throwable t) {
			Logger.println("RestTemplate", 10, "registerInterceptor",t);
		}
	}
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Without a trace context, the call passes through untraced.
		if (ctx == null)
			return execution.execute(request, body);
		
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = "RestTemplate";
		URI uri = request.getURI();
		if (uri != null) {
			spec.host = uri.getHost();
			spec.port = uri.getPort();
			spec.url = uri.getPath();
			if (StringUtil.isEmpty(spec.url)) {
				// An empty path is recorded as "/".
				spec.url = "/";
			}
			if (WeaveConf.trace_resttemplate_query_string_enabled) {
				String qs = uri.getRawQuery();
				if (qs != null && qs.length() > 0) {
					spec.url += "?" + qs;
				}
			}
			if (spec.port <= 0) {
				if ("https".equals(uri.getScheme())) {
					spec.port = 443;
				} else {
					spec.port = 80;
				}
			}			
		}
		try {
			if (ConfMTrace.mtrace_enabled) {
				request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());					
				if (ConfMTrace.stat_mtrace_enabled) {
					request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1,
							ctx.transferSPEC_URL1());
				}
				// A step id is taken whenever mtrace is on, even if the caller header is not
				// added. This ties the call record to the traceparent built with the same id.
				spec.stepId = TraceContext.getNextCallerStepId();
				if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
					request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key,
							ctx.transferMTID_CALLERTX(spec.stepId));
				}
				
				if(ConfMTrace.mtrace_traceparent_enabled) {
					String value=ctx.trasferMTID_TRACEPARENT(spec.stepId);
					if(value != null) {
						request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, value);
					}					
				}	
			}
		} catch (Throwable e) {
		}
		
		HttpcContext c = TxHttpC.startHttpCall(spec);
		int statusCode = 0;
		String statusText = null;
		Exception error = null;
		try {
			ClientHttpResponse res = execution.execute(request, body);
			try {
				int status = res.getStatusCode().value();
				statusCode = status;
				// The status text is read only for statuses other than 200.
				statusText = status == 200 ? null : res.getStatusText();
			} catch (Throwable th) {
			}
			return res;
		} catch (IOException e) {
			error = e;
			throw e;
		} catch (RuntimeException e) {
			error = e;
			throw e;
		} finally {
			try {
				TxHttpC.endHttpCall(c, statusCode, statusText, error);
			} catch (Throwable th) {			
			}
		}
	}
}
