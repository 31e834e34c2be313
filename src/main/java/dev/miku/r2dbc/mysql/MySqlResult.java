/*
 * Times how long a MySQL result takes to be read and counts its rows. map() captures the thread's
 * trace context, takes the pending SQL step that QueryFlow stored there and starts a nanosecond
 * timer. Each processed row increments the counter. When the message stream from results()
 * terminates for any reason, one fetch is reported with the count and the elapsed milliseconds. If
 * map() found no context or no pending step, nothing is reported.
 */
package dev.miku.r2dbc.mysql;

import dev.miku.r2dbc.mysql.message.server.RowMessage;
import dev.miku.r2dbc.mysql.message.server.ServerMessage;

import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiFunction;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SynchronousSink;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

@Weaving
public class MySqlResult {
    TraceContext ctx;
    SqlStepX step;
    int rs_count;
    long rs_stime;

    private Flux<ServerMessage> results() {
        Flux<ServerMessage> res = OriginMethod.call();
        return res.doFinally(type -> {
            if (step != null) {
                // Nanoseconds are converted to whole milliseconds, e.g. 2,500,000 ns gives 2.
                int elapsed = (int) ((System.nanoTime() - rs_stime) / 1000000L);
                TxSql.fetch(ctx, step.dbc, step.hash, rs_count, elapsed);
            }
        });
    }

    public <T> Publisher<T> map(BiFunction<Row, RowMetadata, ? extends T> mappingFunction) {
        ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            rs_stime = System.nanoTime();
            step = ctx.rs_async_sql;
            // Clearing the step ensures a later result on the same context does not report a fetch
            // for this statement.
            ctx.rs_async_sql = null;
        }
        return OriginMethod.call();
    }

    private <T> void processRow(RowMessage message, SynchronousSink<T> sink, BiFunction<Row, RowMetadata, ? extends T> mappingFunction) {
        this.rs_count++;
        OriginMethod.call();
    }
}
