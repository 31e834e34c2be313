/* Stand-in for the Valvadex agent: SQL and fetch steps. */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.TextStep;
import valvadex.util.HashUtil;

public class TxSql {
	public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String params, int time, Throwable thr) {
		if (ctx == null) {
			return null;
		}
		SqlStepX step = new SqlStepX();
		step.start_time = ctx.getElapsedTime() - time;
		step.dbc = dbc;
		step.hash = HashUtil.hash(sql);
		DataTextAgent.SQL.add(step.hash, sql);
		step.param = params;
		step.elapsed = time;
		step.error = thr;
		ctx.profile.add(step);
		return step;
	}

	public static void fetch(TraceContext ctx, int dbc, int sqlHash, int count, int time) {
		if (ctx == null) {
			return;
		}
		ctx.profile.add(new TextStep(ctx.getElapsedTime() - time, "FETCH " + DataTextAgent.DBC.get(dbc) + " "
				+ DataTextAgent.SQL.get(sqlHash) + " rows=" + count + " elapsed=" + time + "ms"));
	}
}
