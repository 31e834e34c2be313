/* Stand-in for the Valvadex agent: the response as the agent reads it. */
package valvadex.agent.api.trace;

public interface Response {
	int getStatus();
	String getHeader(String key);
	boolean sendRedirect(String url);
	boolean sendMessage(String message);
	boolean sendHtml(String html);
	boolean setNewClientCookie(long id);
}
