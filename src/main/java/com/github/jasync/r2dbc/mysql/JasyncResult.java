/*
 * When a result is built, this code takes the pending SQL step that JasyncStatement stored in the
 * thread's trace context. It records a fetch with the affected row count and the time since the
 * statement's subscribe call returned.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.ResultSet;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

@Weaving
public class JasyncResult {
    public JasyncResult(ResultSet resultSet, long rowsAffected) {
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null) {
                if (ctx.rs_async_sql != null) {
                    SqlStepX x = ctx.rs_async_sql;
                    // Clearing the pending step before reporting means a second result on the same
                    // context cannot report a fetch for this statement again.
                    ctx.rs_async_sql = null;
                    long etime = ctx.getElapsedTime();
                    // Both values are narrowed to int, so a row count above Integer.MAX_VALUE
                    // wraps. The fetch time runs from rs_async_stime, which JasyncStatement sets
                    // when subscription finishes.
                    TxSql.fetch(ctx, x.dbc, x.hash, (int) rowsAffected, (int) (etime - ctx.rs_async_stime));
                }
            }
        } catch (Throwable t) {
        }
    }
}
