/* Stand-in for the Valvadex agent: what an outgoing HTTP call is. */
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String host;
	public int port;
	public String url;
	public String parameter;
	public long stepId;
}
