package valvadex.reactive;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.reactivestreams.Publisher;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Carries a trace context across the threads of a reactive pipeline.
 */
public class HookReactive {
	/** Key of the txid in the Reactor context. */
	public static final String TXID = "wtp-txid";
	private static volatile boolean hooked = false;
	/** Contexts whose transaction an outer traceSubscriber ends. */
	private static final Set<TraceContext> ENDING = ConcurrentHashMap.newKeySet();

	/**
	 * Installs, once, an operator hook that wraps each subscriber in a ContextLifter for the trace
	 * context current when it subscribes: the one attached to the thread, else the one named by the
	 * txid in the subscriber's Reactor context.
	 */
	public static void hookOperator() {
		if (hooked) {
			return;
		}
		synchronized (HookReactive.class) {
			if (!hooked) {
				Hooks.onEachOperator(HookReactive.class.getName(), Operators.liftPublisher(HookReactive::lift));
				hooked = true;
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static CoreSubscriber lift(Publisher publisher, CoreSubscriber sub) {
		if (sub instanceof WtpSubscription) {
			return sub;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			Long txid = sub.currentContext().getOrDefault(TXID, null);
			ctx = txid == null ? null : TraceContextManager.getContext(txid);
		}
		return ctx == null ? sub : new ContextLifter(sub, Scannable.from(publisher), publisher, ctx);
	}

	/**
	 * The mono with its subscriber lifted for ctx. The outermost traceSubscriber of ctx, subscribed
	 * first, ends ctx's transaction when its mono completes, fails or is cancelled; an inner one keeps
	 * its mono's error on ctx.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> Mono<T> traceSubscriber(Mono<T> mono, TraceContext ctx) {
		Mono<T> ending = Mono.defer(() -> !ENDING.add(ctx) ? mono.doOnError(t -> ctx.handleEndTxErrorStack(ctx.exception = t))
				: mono.doOnError(t -> TxTrace.endTx(ctx, t)).doFinally(signal -> {
					ENDING.remove(ctx);
					TxTrace.endTx(ctx, null);
				}));
		return (Mono<T>) Operators.<T, T>liftPublisher((publisher, sub) -> {
			// attached while the pipeline subscribes, so the hook lifts the operators above for ctx
			TraceContextManager.attach(ctx);
			return new ContextLifter(sub, Scannable.from(publisher), publisher, ctx);
		}).apply(ending);
	}

	public static <T> Mono<T> attachTxid(Mono<T> mono, long txid) {
		return mono.contextWrite(c -> c.put(TXID, txid));
	}

	public static <T> Flux<T> attachTxid(Flux<T> flux, long txid) {
		return flux.contextWrite(c -> c.put(TXID, txid));
	}
}
