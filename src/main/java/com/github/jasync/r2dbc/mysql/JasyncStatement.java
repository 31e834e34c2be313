/*
 * Wraps statement execution so the SQL, its last set of bound parameters and a database id are
 * recorded when a subscriber attaches. execute() reads the trace context captured when the
 * statement was constructed. It formats parameters through MyJsyncAccess and returns a publisher
 * that delegates to the original result publisher. After subscribing, it stores the SQL step and
 * an end time in the context, where the JasyncResult constructor picks them up to report the
 * fetch. No trace context at construction means the original publisher is returned untouched.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Connection;

import io.r2dbc.spi.Result;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.spring4_0.WeaveConf;

@Weaving
public class JasyncStatement {
    private Supplier<Connection> clientSupplier;

    private String sql;

    private Bindings bindings;

    public JasyncStatement(@NotNull Supplier<Connection> clientSupplier, @NotNull String sql) {
    }

    /**
     * A field initializer runs during construction, so this holds the context of the thread that
     * created the statement, not of the thread that later calls execute.
     */
    TraceContext _ctx_ = TraceContextManager.getLocalContext();

    public Publisher<? extends Result> execute() {
        Publisher<? extends Result> recv = OriginMethod.call();
        if (_ctx_ == null) return recv;
        String sql = this.sql;
        List<Map<Integer, Object>> all = this.bindings.all();
        // Only the last binding set is shown. With three sets, only the third set's values are
        // recorded, and no bindings gives null params.
        String params = MyJsyncAccess.toParamString(all.isEmpty() ? null : all.get(all.size() - 1));
        // The SQL time is measured from here until the delegated subscribe call returns.
        long stime = _ctx_.getElapsedTime();
        return s -> {
            try {
                recv.subscribe(s);
            } finally {
                // Runs even if subscribe throws, so the step is still recorded; any tracing
                // failure is swallowed and the subscriber's exception propagates.
                try {
                    long etime = _ctx_.getElapsedTime();
                    // The end time is stored so JasyncResult can measure the fetch time from the
                    // end of subscription.
                    _ctx_.rs_async_stime = etime;
                    if (_ctx_.closed && WeaveConf.debug_r2dbc_async_fail_trace_log)
                        Logger.println("JASYNC", 5, "Trace Closed: " + sql);
                    int dbc = MyJsyncAccess.getDBC(clientSupplier);
                    SqlStepX sqlStep = TxSql.sql(_ctx_, dbc, sql, params, (int) (etime - stime), null);
                    _ctx_.rs_async_sql = sqlStep;
                } catch (Throwable t) {
                }
            }
        };
    }
}
