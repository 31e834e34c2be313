/*
 * Adapts a reactor-netty HttpServerRequest to the agent's Request interface. The query string is
 * split off and parsed once in the constructor; headers, method and path are read live from the
 * wrapped request. Attribute support is reported as absent, and the attribute methods store
 * nothing.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestReact implements Request{
	HttpServerRequest req;
	/**
	 * q is the raw text after the first '?', and m is its parsed map; both stay null when there is
	 * no query.
	 */
	String q;
	Map<String, String> m;
	/**
	 * Shared by all instances, so only the first 10 parse failures in the process are logged.
	 */
	static int cnt = 10;
	public RequestReact (HttpServerRequest req) {
		this.req = req;
		
		String s = this.req.uri();
		// Only a '?' past index 0 starts a query: "/p?a=1" gives x=2 and q="a=1". A URI ending in
		// '?' gives q="", which parses to an empty map.
		int x = s.indexOf("?");
		q = null;
		if(x>0)
			q = s.substring(x+1);
		
		try{
			// m has not been assigned yet at this point, so the block runs whenever q is non-null.
			if(q!=null && (m==null || m.size()==0)) {
				Map<String, String> map = new HashMap<String, String>();
				char[] arr = q.toCharArray();
				StringBuilder sb = new StringBuilder();
				String key = null;
				String value = null;
		        boolean readingKey = true;
		         for(int i = 0; i < arr.length; ++i) {
		        	 // '=' and '&' both switch between key and value, so "a=1&b=2" gives {a=1,
		        	 // b=2}; a key ended by '&' has the value "" and the next text is a key again.
		        	 // Values are not URL-decoded.
		        	 switch(arr[i]) {
		            case '=':
		            case '&':
		            	if (readingKey) {
		            		key = sb.toString();
		                    sb = new StringBuilder();
		                    if (arr[i] == '&') {
		                    	map.put(key, "");
		                    	break;
		                    }
		            	} else {
		            		// A second '=' ends a value: for "a=1=2", a=1 is stored, and the
		            		// trailing "2" becomes a key with the value "".
		            		value = sb.toString();
		                    sb = new StringBuilder();
		                    // HashMap.put overwrites, so for a repeated key the last value wins:
		                    // "a=1&a=2" stores a=2.
		                    map.put(key, value);
		            	}
		            	readingKey = !readingKey;
		            	break;
		            default:
		            	sb.append(arr[i]);
		            	break;
		            }
		        }
		         // Trailing text becomes the value of the last key, which is how b=2 is stored,
		         // or a key with the value "" when no '=' came after the last '&'.
		         if (!readingKey) {
		        	 value = sb.toString();
		        	 if (key != null && value != null) {
		        		 map.put(key, value);
		        	 }
		         } else if (sb.length() > 0) {
		        	 map.put(sb.toString(), "");
		         }
		         m = map;
			}
		}catch(Throwable t){
			// cnt keeps decreasing after reaching zero, so every later failure is silently
			// dropped, leaving m null.
			if(cnt-->0){
				Logger.println("Spring Boot 4", "queryString parsing error", t);
			}
		}
	}

	public Enumeration getHeaderNames() {
		Set<String> s = req.requestHeaders().names();

		return new IteratorEnumeration(s.iterator());
	}

	public Enumeration getParameterNames() {
		// Without a query, name lookups give an empty enumeration and getParameter returns null.
		if(m==null){
			return new EmptyEnumeration();
		}
		return new IteratorEnumeration(m.keySet().iterator());
	}

	public String getHeader(String n) {
		return req.requestHeaders().get(n);
	}

	public String getParameter(String n) {
		if(m!=null)
			return m.get(n);
		return null;
	}

	@Override
	public Object getAttribute(String key) {
		return null;
	}

	@Override
	public String getMethod() {
		return req.method().name();
	}

	@Override
	public String getQueryString() {
		return q;
	}

	@Override
	public String getRequestURI() {
		// The path from reactor-netty gets '/' prepended; the query is reported only through
		// getQueryString.
		return "/"+ req.path();
	}

	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer("/"+ req.path());
	}

	public String getContentType() {
		return this.getHeader("Content-Type");
	}

	@Override
	public String getRemoteAddr() {
		InetSocketAddress s = req.remoteAddress();
		return s==null?"0.0.0.0":s.getAddress().getHostAddress();
	}

	@Override
	public void setAttribute(String key, Object value) {
	}

	@Override
	public void setCharacterEncoding(String s) {
	}
	
	@Override
	public boolean isSupportAttr() {
		return false;
	}
}
