package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * A record created while a trace runs carries that trace, so a send made elsewhere can link to it.
 */
@Weaving
public abstract class ProducerRecord<K, V> {
	public long txid;
	public long mtid;
	public long stepId;

	public ProducerRecord(String topic, Integer partition, Long timestamp, K key, V value, Iterable<Header> headers) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			txid = ctx.txid;
			mtid = ctx.mtid;
			stepId = TraceContext.getNextCallerStepId();
		}
	}

	public abstract String topic();

	public abstract Headers headers();
}
