/*
 * Sends records through a KafkaTemplate to an embedded single-broker cluster and checks the
 * producer steps and the consumer transactions that listeners start. received is one queue shared
 * by both listeners and the error handler, so each test polls it for its own value and drain
 * empties it after every test. Linking across the broker relies on mtrace_enabled, which start
 * turns on and stop turns off.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static valvadex.test.Reports.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.CommonErrorHandler;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import valvadex.agent.conf.ConfMTrace;

/** Kafka sends and listeners against the embedded KRaft broker of spring-kafka-test. */
public class KafkaTest {
	static EmbeddedKafkaKraftBroker broker;
	static AnnotationConfigApplicationContext context;
	static KafkaTemplate<String, String> template;
	static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

	@Configuration
	@EnableKafka
	static class App {
		@Bean
		ConcurrentKafkaListenerContainerFactory<String, String> kafkaListenerContainerFactory() {
			return factory();
		}

		/**
		 * Shared by both container factories; reading from the earliest offset lets a listener get
		 * records sent before it joined.
		 */
		static ConcurrentKafkaListenerContainerFactory<String, String> factory() {
			ConcurrentKafkaListenerContainerFactory<String, String> f = new ConcurrentKafkaListenerContainerFactory<>();
			f.setConsumerFactory(new DefaultKafkaConsumerFactory<>(Map.of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString(),
					ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest"), new StringDeserializer(), new StringDeserializer()));
			// Puts the listener's exception on the queue in place of a value; returning true tells
			// the container the record was handled.
			f.setCommonErrorHandler(new CommonErrorHandler() {
				public boolean handleOne(Exception e, ConsumerRecord<?, ?> r, Consumer<?, ?> c, MessageListenerContainer mlc) {
					received.add(e);
					return true;
				}
			});
			return f;
		}

		@Bean
		ConcurrentKafkaListenerContainerFactory<String, String> batchFactory() {
			ConcurrentKafkaListenerContainerFactory<String, String> f = factory();
			// Batch mode hands the listener a List, so batch results arrive on the queue as lists.
			f.setBatchListener(true);
			return f;
		}

		@KafkaListener(topics = "rec", groupId = "g1")
		void record(String value) {
			// The thrown exception reaches the error handler wrapped, and the failure test reads
			// it back through getCause.
			if (value.equals("boom")) {
				throw new IllegalStateException("listener failed");
			}
			received.add(value);
		}

		@KafkaListener(topics = "batch", groupId = "g2", containerFactory = "batchFactory")
		void batch(List<String> values) {
			received.add(values);
		}
	}

	@BeforeAll
	static void start() {
		// One broker with one partition per topic, and all three topics created up front.
		broker = new EmbeddedKafkaKraftBroker(1, 1, "rec", "batch", "sent");
		broker.afterPropertiesSet();
		template = new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
				broker.getBrokersAsString()), new StringSerializer(), new StringSerializer()));
		context = new AnnotationConfigApplicationContext(App.class);
		ConfMTrace.mtrace_enabled = true;
	}

	@AfterAll
	static void stop() {
		ConfMTrace.mtrace_enabled = false;
		context.close();
		broker.destroy();
	}

	@AfterEach
	void drain() {
		received.clear();
	}

	@Test
	void sendIsAStepAndTheListenerContinuesTheTrace() throws Exception {
		String sender = inTx("kafka-send", ctx -> {
			// The mtid set here must reappear on the consumer's transaction.
			ctx.mtid = 4242;
			template.send("rec", "hello").get();
		});
		assertTrue(sender.contains("  HTTPC kafka-producer :0rec status=0 "), sender);
		assertEquals("hello", received.poll(30, TimeUnit.SECONDS));
		// The consumer transaction runs on a listener thread, so it is looked up by the sender's
		// txid.
		String consumer = awaitTx(" caller_txid=" + field(sender, "txid") + " ");
		assertTrue(consumer.contains("TX [kafka-consumer] rec (g1) "), consumer);
		assertTrue(consumer.contains(" mtid=4242 caller_txid=" + field(sender, "txid") + " caller_step=" + field(sender, "step") + " "), consumer);
	}

	@Test
	void recordCreatedInATraceAndSentOutsideStartsALinkedTransaction() throws Exception {
		// An array lets the lambda hand the record out of inTx.
		ProducerRecord<String, String>[] record = new ProducerRecord[1];
		String creator = inTx("kafka-create", ctx -> {
			ctx.mtid = 777;
			// Built inside the trace, so the record takes its txid and mtid at construction.
			record[0] = new ProducerRecord<>("sent", "later");
		});
		// Sent after inTx has returned; the link can come only from the ids stored in the record.
		template.send(record[0]).get();
		String tx = awaitTx("TX [reactor-kafka-scheduler] sent ");
		assertTrue(tx.contains(" mtid=777 caller_txid=" + field(creator, "txid") + " "), tx);
		assertTrue(tx.contains("  HTTPC kafka-producer :0sent "), tx);
	}

	@Test
	void headersAreAStepWhenEnabledWithIgnoredValuesHidden() throws Exception {
		// Set as a system property and cleared in finally, so other tests run without header
		// steps.
		System.setProperty("trace_kafka_header_enabled", "true");
		try {
			int before = txs("TX [kafka-consumer] rec (g1) ").size();
			ProducerRecord<String, String> r = new ProducerRecord<>("rec", "with-headers");
			// The header step is expected to mask cookie as # and show x-app as given.
			r.headers().add("cookie", "secret".getBytes(StandardCharsets.UTF_8)).add("x-app", "v1".getBytes(StandardCharsets.UTF_8));
			template.send(r).get();
			assertEquals("with-headers", received.poll(30, TimeUnit.SECONDS));
			// before is the count of consumer reports on rec taken before sending, so the wait
			// targets this record's transaction rather than an earlier one.
			String tx = awaitTx("TX [kafka-consumer] rec (g1) ", before);
			assertTrue(tx.contains("  MSG KAFKA-HEADERS ") && tx.contains("cookie=#") && tx.contains("x-app=v1"), tx);
			assertFalse(tx.contains("secret"), tx);
		} finally {
			System.clearProperty("trace_kafka_header_enabled");
		}
	}

	@Test
	void malformedTraceparentIsStillTraced() throws Exception {
		ConfMTrace.mtrace_traceparent_enabled = true;
		try {
			int before = txs("TX [kafka-consumer] rec (g1) ").size();
			ProducerRecord<String, String> r = new ProducerRecord<>("rec", "odd");
			// A traceparent whose fields are not valid hex must neither stop the consumer
			// transaction nor mark it failed.
			r.headers().add("traceparent", "00-xyz-notahex-01".getBytes(StandardCharsets.UTF_8));
			template.send(r).get();
			assertEquals("odd", received.poll(30, TimeUnit.SECONDS));
			assertTrue(awaitTx("TX [kafka-consumer] rec (g1) ", before).contains("error=null"));
		} finally {
			ConfMTrace.mtrace_traceparent_enabled = false;
		}
	}

	@Test
	void failingListenerEndsItsTransactionWithTheError() throws Exception {
		template.send("rec", "boom").get();
		// The error handler put the exception on the queue; its cause is the listener's own
		// exception.
		Exception e = (Exception) received.poll(30, TimeUnit.SECONDS);
		assertEquals("listener failed", e.getCause().getMessage());
		assertTrue(awaitTx("error=org.springframework.kafka.listener.ListenerExecutionFailedException").contains("TX [kafka-consumer] rec (g1) "));
	}

	@Test
	void batchesOfOneMtidLoseTheLinkAndThenTheTracePastTheLimits() throws Exception {
		// Both limits are set to 1 for the three sends below, all with the same mtid 999.
		WeaveConf.trace_kafka_mtid_count = 1;
		WeaveConf.trace_kafka_tx_count = 1;
		for (int i = 1; i <= 3; i++) {
			inTx("kafka-batch-send" + i, ctx -> {
				ctx.mtid = 999;
				template.send("batch", "b").get();
			});
			assertEquals(List.of("b"), received.poll(30, TimeUnit.SECONDS));
			// The pause keeps each send in a separate batch, as the one-element list above
			// expects.
			Thread.sleep(300);
		}
		List<String> batches = txs("TX [kafka-batch] batch (g2) ");
		// Of three batches with one mtid, the first keeps the link, the second is traced with mtid
		// 0, and the third starts no transaction, so only two reports exist.
		assertEquals(2, batches.size(), batches.toString());
		assertTrue(batches.get(0).contains(" mtid=999 ") && batches.get(1).contains(" mtid=0 "), batches.toString());
	}
}
