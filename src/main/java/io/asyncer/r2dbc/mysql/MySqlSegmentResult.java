/*
 * Wraps the driver's result so that reading rows through map reports a fetch measurement to the
 * trace context. toResult builds the result itself only when OperatorUtils loads, attaching a
 * MySqlSegments handler whose accept counts row messages into a shared INT before running the
 * original body; otherwise it defers to the original toResult. map takes the pending SQL step from
 * the local trace context, clearing it there, and when the row flux terminates reports the step's
 * dbc and hash, the counted rows and the elapsed milliseconds. The other methods delegate to
 * OriginMethod.call unchanged.
 */
package io.asyncer.r2dbc.mysql;

import io.asyncer.r2dbc.mysql.api.MySqlResult;
import io.asyncer.r2dbc.mysql.client.Client;
import io.asyncer.r2dbc.mysql.codec.Codecs;
import io.asyncer.r2dbc.mysql.internal.util.OperatorUtils;
import io.asyncer.r2dbc.mysql.message.server.RowMessage;
import io.asyncer.r2dbc.mysql.message.server.ServerMessage;
import io.netty.util.ReferenceCounted;
import io.r2dbc.spi.Result;
import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SynchronousSink;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.step.SqlStepX;

@Weaving
final class MySqlSegmentResult implements MySqlResult {

    private final Flux<Segment> segments;

    /**
     * Set by the static block; false when OperatorUtils cannot be loaded, which sends toResult
     * down its original path.
     */
    static boolean isSafe = false;
    static {
        try {
            Class.forName("io.asyncer.r2dbc.mysql.internal.util.OperatorUtils");
            isSafe = true;
        } catch (Throwable e) {
            isSafe = false;
            Logger.println(e.getMessage());
            Logger.println("io.asyncer", "io.asyncer-1.1.3 Failed to collect ResultSet.");
        }
    }


    @Override
    public Mono<Long> getRowsUpdated() {
        return OriginMethod.call();
    }

    /**
     * These fields are per instance and are set when map is called, so a second map call on the
     * same result overwrites them.
     */
    TraceContext  ctx;
    SqlStepX      sqlStepX;
    INT           rs_count = new INT();
    long          rs_stime;

    @Override
    @SuppressWarnings("unchecked")
    public <T> Flux<T> map(BiFunction<Row, RowMetadata, ? extends T> f) {
        ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            rs_stime = System.nanoTime();
            sqlStepX = ctx.rs_async_sql;
            // Clearing the step means only the first result mapped after a query claims it.
            ctx.rs_async_sql = null;
        }
        // doFinally runs on completion, error or cancel, so a claimed step is reported in every
        // case.
        return  ((Flux<T>)OriginMethod.call()).doFinally(s->{
            if (sqlStepX != null) {
                // Nanoseconds to milliseconds: 2,500,000 ns elapsed gives 2.
                int time = (int) ((System.nanoTime() - rs_stime) / 1000000);
                TxSql.fetch(ctx, sqlStepX.dbc, sqlStepX.hash, rs_count.value, time);
            }
        });
    }

    @Override
    public <T> Flux<T> map(Function<? super io.r2dbc.spi.Readable, ? extends T> f) {
        return OriginMethod.call();
    }

    @Override
    public MySqlResult filter(Predicate<Result.Segment> filter) {
        return OriginMethod.call();
    }

    @Override
    public <T> Flux<T> flatMap(Function<Result.Segment, ? extends Publisher<? extends T>> f) {
      return OriginMethod.call();
    }

    static MySqlResult toResult(boolean binary, Client client, Codecs codecs, @Nullable String sql, Flux<ServerMessage> messages) {

        try {
            if(isSafe ) {
                MySqlSegments segments = new MySqlSegments(binary, client, codecs, sql);
                // Discarded reference-counted messages are released, so their buffers are freed
                // when the flux is cancelled.
                MySqlSegmentResult result = new MySqlSegmentResult(OperatorUtils.discardOnCancel(messages)
                        .doOnDiscard(ReferenceCounted.class, ReferenceCounted::release)
                        .handle(segments));
                // Gives this result its own row counter, which map reads when its flux finishes.
                result.rs_count = segments.count;
                return result;
            }
        }catch (Throwable e) {
        }
        // Reached when isSafe is false or when building the result threw.
        return OriginMethod.call();
    }


    @Weaving
    private static final class MySqlSegments implements BiConsumer<ServerMessage, SynchronousSink<Segment>> {

        /**
         * Shared with the result through toResult; it only grows, by one for each RowMessage seen.
         */
        INT count = new INT();

        private MySqlSegments(boolean binary, Client client, Codecs codecs, @Nullable String sql) {
        }

        @Override
        public void accept(ServerMessage message, SynchronousSink<Segment> sink) {
            if(message instanceof  RowMessage) {
                count.value++;
            }
            // The original accept still handles every message, counted or not.
            OriginMethod.call();
        }

    }

    private MySqlSegmentResult(Flux<Segment> segments) {
        this.segments = segments;
    }
}
