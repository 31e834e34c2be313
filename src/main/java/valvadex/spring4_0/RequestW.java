/*
 * Adapts a reactive ServerHttpRequest and its ServerWebExchange to the agent's Request interface.
 * Headers and query parameters are fetched on first use and cached in fields. Attributes are read
 * from and written to the exchange's attribute map. Character encoding setup does nothing here.
 */
package valvadex.spring4_0;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestW implements Request {
	ServerHttpRequest req;
	ServerWebExchange exchange;
	/**
	 * Stays null until prepareParameter runs, so every reader of params has to call
	 * prepareParameter first.
	 */
	protected MultiValueMap<String, String> params;
	HttpHeaders headers;
	public RequestW(ServerHttpRequest req, ServerWebExchange exchange){
		this.req=req;
		this.exchange = exchange;
	}

	public Enumeration getHeaderNames() {
		Set<String> set= req.getHeaders().headerNames();
		return new IteratorEnumeration(set.iterator());
	}

	public Enumeration getParameterNames() {
		prepareParameter();
		return new IteratorEnumeration(params.keySet().iterator());
	}
	/**
	 * Fills params once. If getQueryParams gives null, params is set to a placeholder map so that
	 * later lookups do not hit a null field.
	 */
	protected void prepareParameter() {
		if (params == null) {
			params = req.getQueryParams();
			if (params == null) {
				// A placeholder whose lookups give null or false and whose mutators do nothing.
				// Through it, getParameter returns null for every name.
				params = new MultiValueMap<String, String>() {

					@Override
					public int size() {
						return 0;
					}

					@Override
					public boolean isEmpty() {
						return false;
					}

					@Override
					public boolean containsKey(Object key) {
						return false;
					}

					@Override
					public boolean containsValue(Object value) {
						return false;
					}

					@Override
					public List<String> get(Object key) {
						return null;
					}

					@Override
					public List<String> put(String key, List<String> value) {
						return null;
					}

					@Override
					public List<String> remove(Object key) {
						return null;
					}

					@Override
					public void putAll(Map<? extends String, ? extends List<String>> m) {

					}

					@Override
					public void clear() {
					}

					@Override
					public Set<String> keySet() {
						return null;
					}

					@Override
					public Collection<List<String>> values() {
						return null;
					}

					@Override
					public Set<Entry<String, List<String>>> entrySet() {
						return null;
					}

					@Override
					public void add(String key, String value) {
					}

					@Override
					public void addAll(MultiValueMap<String, String> values) {
					}

					@Override
					public void addAll(String key, List<? extends String> values) {
					}

					@Override
					public String getFirst(String key) {
						return null;
					}

					@Override
					public void set(String key, String value) {
					}

					@Override
					public void setAll(Map<String, String> values) {
					}

					@Override
					public Map<String, String> toSingleValueMap() {
						return null;
					}
				};
			}
		}
	}
	/**
	 * Returns only the first value of a header. It returns null when the header is missing or has
	 * an empty value list.
	 */
	public String getHeader(String name) {
		if(headers==null){
			headers=req.getHeaders();
		}
		List<String> list=headers.get(name);
		if(list==null || list.size()==0){
			return null;
		}
		return list.get(0);
	}

	/**
	 * Like getHeader, this returns the first query value or null, here read from the cached
	 * parameter map.
	 */
	public String getParameter(String name) {
		prepareParameter();
		List<String> list=params.get(name);
		if(list==null || list.size()==0){
			return null;
		}
		return list.get(0);
	}
	public String getRequestURI() {
		// getPath is the decoded path, unlike getRequestURL below, which keeps the raw encoded
		// form.
		return req.getURI().getPath();
	}
	/** Returns only the raw path; scheme and host are not included. **/
	public StringBuffer getRequestURL() {
		return new StringBuffer(req.getURI().getRawPath());
	}

	public String getMethod() {
		return req.getMethod().name();
	}
	public String getQueryString() {
		return req.getURI().getQuery();
	}
	public String getContentType() {
		return getHeader("Content-Type");
	}
	public String getRemoteAddr() {
		InetSocketAddress addr = req.getRemoteAddress();
		return addr == null ? "0.0.0.0": addr.getAddress().getHostAddress();
	}
	public void setCharacterEncoding(String enc) {
	}

	public boolean isSupportAttr() {
		// True tells callers that getAttribute and setAttribute work here, backed by exchange
		// attributes.
		return true;
	}

	public Object getAttribute(String key) {
		return exchange.getAttribute(key);
	}

	public void setAttribute(String key, Object value) {
		exchange.getAttributes().put(key, value);
	}
}
