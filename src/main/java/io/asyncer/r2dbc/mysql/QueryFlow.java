/*
 * Wraps each of the four execute variants so that, when a trace context is active on the calling
 * thread, the query's flux records an SQL step. Each variant first runs the original method; the
 * binding variants then join the parameters of every binding into one string. end attaches hooks:
 * on subscription it records the SQL with the elapsed time and stores the returned step in
 * ctx.rs_async_sql, where MySqlSegmentResult.map later claims it for fetch timing. On error it
 * records the SQL again with the failure and clears that field.
 */
package io.asyncer.r2dbc.mysql;

import io.asyncer.r2dbc.mysql.client.Client;
import io.asyncer.r2dbc.mysql.client.WeaveClientAccess;
import io.asyncer.r2dbc.mysql.codec.WeaveCodecAccess;
import io.asyncer.r2dbc.mysql.message.server.ServerMessage;

import java.util.List;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
final class QueryFlow {

    static Flux<Flux<ServerMessage>> execute(Client client, String sql) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        Flux<Flux<ServerMessage>> result = OriginMethod.call();
        // Without a context the original flux is returned untouched, with no hooks added.
        if (ctx == null ) {
            return result;
        }else {
            // The start is taken after the original call has returned, so the measured time runs
            // from then until subscription.
            return end(client, result, ctx, sql, null, ctx.getElapsedTime());
        }
    }

    static Flux<Flux<ServerMessage>> execute(Client client, Query query, String sql, List<Binding> bindings) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        Flux<Flux<ServerMessage>> result = OriginMethod.call();
        if (ctx == null ) {
            return result;
        }else {
            // Collects the text of every binding into one builder.
            StringBuilder sb = new StringBuilder();
            // A failure while rendering keeps whatever text was gathered so far instead of
            // breaking the query.
            try {
                for (int i = 0; i < bindings.size(); i++) {
                    WeaveCodecAccess.toString(sb, bindings.get(i).getParameters());
                }
            } catch (Throwable t) {
            }
            long start = ctx.getElapsedTime();
            // The query's formatted SQL is recorded instead of the sql argument.
            return end(client, result, ctx, query.getFormattedSql(), sb.toString(), start);
        }
    }

    static Flux<Flux<ServerMessage>> execute(Client client, String sql, List<Binding> bindings, int fetchSize) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        Flux<Flux<ServerMessage>> result = OriginMethod.call();
        if (ctx == null ) {
            return result;
        }else {
            StringBuilder sb = new StringBuilder();
            try {
                for (int i = 0; i < bindings.size(); i++) {
                    WeaveCodecAccess.toString(sb, bindings.get(i).getParameters());
                }
            } catch (Throwable t) {
            }
            long start = ctx.getElapsedTime();
            // Here the raw sql argument is recorded as given.
            return end(client, result, ctx, sql, sb.toString(), start);
        }
    }

    static Flux<Flux<ServerMessage>> execute(Client client, Query query, List<Binding> bindings) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        Flux<Flux<ServerMessage>> result = OriginMethod.call();
        if (ctx == null ) {
            return result;
        }else {
            StringBuilder sb = new StringBuilder();
            try {
                for (int i = 0; i < bindings.size(); i++) {
                    WeaveCodecAccess.toString(sb, bindings.get(i).getParameters());
                }
            } catch (Throwable t) {
            }
            long start = ctx.getElapsedTime();
            return end(client, result, ctx, query.getFormattedSql(), sb.toString(), start);
        }
    }

    /**
     * psMap is null for the plain-SQL variant and holds the joined parameter text otherwise. The
     * hooks run once per subscription, so each subscriber records the SQL again.
     */
    protected static Flux<Flux<ServerMessage>> end(Client client, Flux<Flux<ServerMessage>> result, TraceContext ctx, String sql, String psMap ,long start) {
        return result.doOnSubscribe(subscription -> {
            try {
                if (ctx != null) {
                    int time = (int) (ctx.getElapsedTime() - start);
                    // The returned step stays in the context until a result's map claims and
                    // clears it.
                    ctx.rs_async_sql = TxSql.sql(ctx, WeaveClientAccess.getDBC(client), sql, psMap, time, null);
                }
            } catch (Throwable t) {
                // Tracing failures are printed and swallowed, so the query's own signals pass
                // through unchanged.
                t.printStackTrace();
            }
        }).doOnError(t -> {
            // The SQL is recorded with the throwable, and the pending step is cleared so no fetch
            // is reported for the failed query.
            try {
                if (ctx != null) {
                    int time = (int) (ctx.getElapsedTime() - start);
                    TxSql.sql(ctx, WeaveClientAccess.getDBC(client), sql, psMap, time, t);
                    ctx.rs_async_sql = null;
                }
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        });
    }
}
