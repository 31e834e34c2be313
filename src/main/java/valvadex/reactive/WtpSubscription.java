package valvadex.reactive;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;

/**
 * A subscriber that runs its signals with a trace context, and is the subscription of its own
 * subscriber. The operator hook never wraps one of these again. It may stand where a fuseable
 * operator expects a queue subscription, and then refuses fusion, so every signal passes through it.
 */
public interface WtpSubscription<T> extends CoreSubscriber<T>, Fuseable.QueueSubscription<T> {
	default int requestFusion(int requestedMode) {
		return Fuseable.NONE;
	}

	default T poll() {
		return null;
	}

	default int size() {
		return 0;
	}

	default boolean isEmpty() {
		return true;
	}

	default void clear() {
	}
}
