/*
 * Runs each consumed Kafka record as its own transaction. The name is built from
 * ConfTrace.trace_kafka_name_consumer, the topic and, when ConfTrace.trace_kafka_group_id_enabled
 * is set, the consumer group id. KafkaProfile.recvKafkaHeader reads the record headers only when
 * startTx returned a context. endTx always follows OriginMethod.call(), and any exception is
 * passed to it and then rethrown.
 */
package org.springframework.kafka.listener.adapter;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.spring4_0.KafkaProfile;

/**
 * kafka
 * Traces each consumed record as a transaction and reads the trace headers it carries.
 */
@Weaving
public abstract class RecordMessagingMessageListenerAdapter<K, V> {

    public void onMessage(ConsumerRecord<K, V> record, @Nullable Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
        String consumerGroup = null;
        // A failure or null while reading the group metadata only drops the group suffix from the
        // name.
        if (ConfTrace.trace_kafka_group_id_enabled && consumer != null) {
            try {
                ConsumerGroupMetadata consumerGroupMetadata = consumer.groupMetadata();
                if (consumerGroupMetadata != null) {
                    if (consumerGroupMetadata.groupId() != null) {
                        consumerGroup = consumerGroupMetadata.groupId();
                    }
                }
            } catch(Throwable ignored) {
                //do nothing
            }
        }

        //Tx start
        StringBuilder sb = new StringBuilder();
        // Example: with a consumer name "kafka", topic "orders" and group "g1", the name becomes
        // "[kafka] orders (g1)".
        sb.append("[").append(ConfTrace.trace_kafka_name_consumer).append("] ").append(record.topic());
        if (consumerGroup != null) {
            sb.append(" (").append(consumerGroup).append(")");
        }

        TraceContext ctx = TxTrace.startTx(sb.toString());
        if (ctx != null) {
            KafkaProfile.recvKafkaHeader(ctx, record.topic(), record.headers());
        }

        Throwable thr = null;
        try {
            OriginMethod.call();  //실행 대상 메소드 실행
        } catch(Throwable t) {
            thr = t;
            throw t;
        } finally {
            // Runs even when startTx returned null, and passes that null on.
            TxTrace.endTx(ctx, thr);
        }
    }

}
