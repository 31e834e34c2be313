/* Stand-in for the Valvadex agent: the incoming request as the agent reads it. */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {
	Enumeration getHeaderNames();
	Enumeration getParameterNames();
	String getHeader(String name);
	String getParameter(String name);
	Object getAttribute(String key);
	void setAttribute(String key, Object value);
	boolean isSupportAttr();
	String getMethod();
	String getQueryString();
	String getRequestURI();
	StringBuffer getRequestURL();
	String getContentType();
	String getRemoteAddr();
	void setCharacterEncoding(String enc);
}
