/*
 * Records the SQL, bound parameters and a database id for the three ways the MySQL driver runs a
 * query. These are plain text, text with bindings and a fetch size, and a text query split into
 * parts. Each overload gets the original flux and, when a trace context exists, passes it to end()
 * with a start time. end() records the SQL step when the flux is subscribed and stores it in the
 * context for MySqlResult.map to pick up. On error it records the step with the throwable and
 * drops the pending step.
 */
package dev.miku.r2dbc.mysql;

import dev.miku.r2dbc.mysql.client.Client;
import dev.miku.r2dbc.mysql.client.MyClientAccess;
import dev.miku.r2dbc.mysql.codec.MyCodecAccess;
import dev.miku.r2dbc.mysql.message.server.ServerMessage;

import java.util.List;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class QueryFlow {

    static Flux<Flux<ServerMessage>> execute(Client client, String sql) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        Flux<Flux<ServerMessage>> res = OriginMethod.call();
        if (ctx == null) return res;
        // The start time is taken after the original call returns, so the recorded time runs up to
        // subscription.
        long stime = ctx.getElapsedTime();
        return end(client, res, ctx, sql, null, stime);
    }

    static Flux<Flux<ServerMessage>> execute(Client client, String sql, List<Binding> bindings, int fetchSize) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        Flux<Flux<ServerMessage>> res = OriginMethod.call();
        if (ctx == null) return res;
        StringBuilder params = new StringBuilder();
        // A formatting failure is ignored, keeping whatever parameter text was built so far.
        try {
            for (int i = 0; i < bindings.size(); i++) {
                MyCodecAccess.toString(params, bindings.get(i).getParameters());
            }
        } catch (Throwable t) {
        }

        long stime = ctx.getElapsedTime();
        return end(client, res, ctx, sql, params.toString(), stime);
    }

    static Flux<Flux<ServerMessage>> execute(Client client, TextQuery textQuery, List<Binding> bindings) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // Unlike the other overloads, the SQL and parameters are built before the context check,
        // so this work happens even when tracing is off.
        StringBuilder sql = new StringBuilder();
        StringBuilder params = new StringBuilder();
        try {
            List<String> sqlParts = textQuery.getSqlParts();
            // Parts are joined with "?" between them. Example: ["SELECT * FROM t WHERE a=", " AND
            // b=", ""] gives "SELECT * FROM t WHERE a=? AND b=?".
            for (int i = 0; i < sqlParts.size(); i++) {
                if (i > 0)
                    sql.append("?");
                sql.append(sqlParts.get(i));
            }
            for (int i = 0; i < bindings.size(); i++) {
                MyCodecAccess.toString(params, bindings.get(i).getParameters());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Flux<Flux<ServerMessage>> res = OriginMethod.call();
        if (ctx == null) return res;
        long stime = ctx.getElapsedTime();
        return end(client, res, ctx, sql.toString(), params.toString(), stime);
    }

    protected static Flux<Flux<ServerMessage>> end(Client client, Flux<Flux<ServerMessage>> res, TraceContext ctx, String sql, String param, long stime) {
        // The step is stored on subscription, so it is pending in the context only from then on,
        // and only for whichever MySqlResult.map call comes next on that context.
        return res.doOnSubscribe(s->{
            try {
                if (ctx != null) {
                    int elapsed = (int) (ctx.getElapsedTime() - stime);
                    ctx.rs_async_sql = TxSql.sql(ctx, MyClientAccess.getDBC(client), sql, param, elapsed, null);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }).doOnError(t->{
            try {
                if (ctx != null) {
                    int elapsed = (int) (ctx.getElapsedTime() - stime);
                    TxSql.sql(ctx, MyClientAccess.getDBC(client), sql, param, elapsed, t);
                    ctx.rs_async_sql = null;
                }
            } catch (Throwable t1) {
                t1.printStackTrace();
            }
        });
    }
}
