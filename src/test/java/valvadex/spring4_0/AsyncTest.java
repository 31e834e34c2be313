/*
 * Calls a Spring @Async method inside and outside a transaction and reads the parent and child
 * transaction reports. Worker.work returns the txid of the trace context on its own thread, so a
 * child transaction has to be attached there for it to succeed. A call made with fail set throws,
 * and that reaches the caller as an ExecutionException from get.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.test.Reports.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContextManager;

public class AsyncTest {
	public static class Worker {
		@Async
		public CompletableFuture<Long> work(boolean fail) {
			if (fail) {
				throw new IllegalArgumentException("failed work");
			}
			// Fails when no context is attached to the worker thread, which the last test depends
			// on.
			return CompletableFuture.completedFuture(TraceContextManager.getLocalContext().txid);
		}
	}

	@Configuration
	@EnableAsync
	static class App {
		@Bean
		Worker worker() {
			return new Worker();
		}
	}

	/**
	 * Built once when the class loads and shared by all tests.
	 */
	static Worker worker = new AnnotationConfigApplicationContext(App.class).getBean(Worker.class);

	@Test
	void asyncMethodRunsAsALinkedChildTransaction() throws Exception {
		long[] childTxid = new long[1];
		String parent = inTx("async-parent", ctx -> childTxid[0] = worker.work(false).get());
		assertTrue(parent.contains("  METHOD @Async Worker.work "), parent);
		// The message step names the child's txid, which links parent to child.
		assertTrue(parent.contains("  MSG Spring Async @Async Worker.work#" + childTxid[0] + " {ctxid=" + childTxid[0]), parent);
		String child = awaitTx("TX @Async Worker.work txid=" + childTxid[0] + " ");
		// The child points back at the parent's txid and step, and ended without an error.
		assertTrue(child.contains(" caller_txid=" + field(parent, "txid") + " caller_step=" + field(parent, "stepId") + " error=null"), child);
	}

	@Test
	void failingAsyncMethodEndsItsChildWithTheError() throws Exception {
		inTx("async-fail", ctx -> assertThrows(ExecutionException.class, () -> worker.work(true).get()));
		assertTrue(awaitTx("TX @Async Worker.work ").contains("error=java.lang.IllegalArgumentException: failed work"));
	}

	@Test
	void withoutTransactionOrWhenDisabledTheMethodJustRuns() throws Exception {
		assertThrows(ExecutionException.class, () -> worker.work(false).get());
		// A static switch seen by every test; the finally restores it so other tests still get a
		// child transaction.
		ConfTrace.trace_spring_async_annotation_enabled = false;
		try {
			// With the switch off no child context is attached, so work fails just as it does
			// outside a transaction.
			String tx = inTx("async-off", ctx -> assertThrows(ExecutionException.class, () -> worker.work(false).get()));
			assertFalse(tx.contains("@Async"), tx);
		} finally {
			ConfTrace.trace_spring_async_annotation_enabled = true;
		}
	}
}
