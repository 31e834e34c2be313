/*
 * Tags the reactive results of the R2DBC database client's connection methods with the transaction
 * id of the trace context active on the calling thread. Each method calls
 * HookReactive.hookOperator, then runs the wrapped method body to get the Mono or Flux. It wraps
 * that publisher with the txid only when a local context exists.
 */
package org.springframework.r2dbc.core;

import io.r2dbc.spi.Connection;

import java.util.function.Function;

import org.springframework.dao.DataAccessException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;

@Weaving
public class DefaultDatabaseClient {

    public <T> Mono<T> inConnection(Function<Connection, Mono<T>> action) throws DataAccessException {
        HookReactive.hookOperator();
        // The context is looked up only after the publisher has been built, and on the same
        // thread.
        Mono<T> ret = OriginMethod.callDataAccessException();

        TraceContext ctx = TraceContextManager.getLocalContext();
        // With no context on this thread the publisher goes back unchanged, without a txid.
        if (ctx == null) {
            return ret;
        }
        return HookReactive.attachTxid(ret, ctx.txid);
    }

    public <T> Flux<T> inConnectionMany(Function<Connection, Flux<T>> action) throws DataAccessException {
        HookReactive.hookOperator();
        Flux<T> ret = OriginMethod.callDataAccessException();
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return ret;
        }
        return HookReactive.attachTxid(ret, ctx.txid);
    }
}
