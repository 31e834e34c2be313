/* Stand-in for the Valvadex agent: an SQL statement step. */
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class SqlStepX extends Step {
	public int dbc;
	public int hash;
	public String param;
	public int elapsed;
	public Throwable error;

	public String text() {
		return "SQL " + DataTextAgent.DBC.get(dbc) + " " + DataTextAgent.SQL.get(hash) + " [" + param + "] elapsed="
				+ elapsed + "ms" + (error == null ? "" : " error=" + error);
	}
}
