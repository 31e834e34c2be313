/*
 * Wraps a Reactor subscriber so that every signal it receives (onSubscribe, onNext, onError,
 * onComplete) first attaches the given trace context to the current thread and then forwards to
 * the downstream subscriber. Downstream gets this wrapper as its subscription, so request and
 * cancel go through it to the upstream subscription saved in onSubscribe.
 */
package valvadex.reactive;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.util.context.Context;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class ContextLifter<T> implements WtpSubscription<T>, Scannable {
	private final CoreSubscriber<T> coreSubscriber;
	private final Context context;
	private final Scannable scannable;
	private final Publisher publisher;
	private Subscription orgSubs;
    private final TraceContext wctx;

	public ContextLifter(CoreSubscriber<T> coreSubscriber,Scannable scannable,Publisher publisher, TraceContext ctx) {
	        this.coreSubscriber = coreSubscriber;
	        // The Reactor context is read once here, and currentContext keeps returning this same
	        // value afterwards.
	        this.context = coreSubscriber.currentContext();
	        this.scannable=scannable;
	        this.publisher=publisher;
	        this.wctx = ctx;
	}
	public void onSubscribe(Subscription s) {			
		TraceContextManager.attach(wctx);
		// The upstream subscription must be stored before the downstream onSubscribe call, because
		// downstream may call request inside that call.
		orgSubs=s;
		// Passing this instead of s routes downstream request and cancel through this wrapper.
		coreSubscriber.onSubscribe(this);			
	}
	public void onNext(T t) {
	    TraceContextManager.attach(wctx);
		coreSubscriber.onNext(t);		
	}
	public void onError(Throwable t) {
	    TraceContextManager.attach(wctx);
		coreSubscriber.onError(t);
	}
	public void onComplete() {
	    TraceContextManager.attach(wctx);
		coreSubscriber.onComplete();
	}
	@Override
	public void request(long n) { orgSubs.request(n); }
	@Override
	public void cancel() { 
	    TraceContextManager.attach(wctx);
	    orgSubs.cancel(); 
	}
	@Override
	public Context currentContext() { return context; }
	/**
	 * PARENT gives the upstream subscription and ACTUAL gives the downstream subscriber. Any other
	 * attribute gives null.
	 */
	public Object scanUnsafe(Attr key) {
		if (key == Attr.PARENT) return orgSubs;
        if (key == Attr.ACTUAL) return coreSubscriber;
        return  null;
    }										
}
