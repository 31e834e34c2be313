/*
 * Traces a batch of Kafka records as one transaction. It is named after the first record's topic
 * and, when enabled, the consumer group, and trace headers are read from that first record only.
 * WeaveConf.mtidConnectCount counts batches per mtid to limit how many join the same distributed
 * trace. The first trace_kafka_mtid_count batches keep the mtid, the next trace_kafka_tx_count are
 * traced with it cleared, and later ones are not traced. endTx runs in finally after
 * OriginMethod.call(), whether the call succeeds or throws.
 */
package org.springframework.kafka.listener.adapter;

import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Headers;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.lang.Nullable;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring4_0.KafkaProfile;
import valvadex.spring4_0.WeaveConf;

@Weaving
public class BatchMessagingMessageListenerAdapter<K, V> {

    static int errLogCount = 30;


    public void onMessage(List<ConsumerRecord<K, V>> records, @Nullable Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
        TraceContext ctx = null;
        String consumerGroup = null;

        try {
            if (records != null) {
                int mtidCnt = WeaveConf.trace_kafka_mtid_count;
                // Example: with an mtid count of 3 and a tx count of 2, cnt is 5. Prior counts 0
                // to 2 keep the mtid, 3 and 4 clear it, and 5 or more drop the context.
                int cnt = mtidCnt + WeaveConf.trace_kafka_tx_count;

                String _topic = "Unkown";
                Headers _headers = null;

                // only the first record names the transaction
                for (ConsumerRecord<K, V> f : records) {
                    // Only the first element is looked at, because both branches break. A null
                    // first record leaves the topic at its default and the headers null.
                    if (f != null) {
                        _topic = f.topic();
                        _headers = f.headers();

                        break;
                    }
                    break;
                }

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
                // The name looks like "[kafka-batch] orders (g1)", and the group suffix appears
                // only when a group id was read.
                StringBuilder sb = new StringBuilder();
                sb.append("[kafka-batch] ").append(_topic);
                if (consumerGroup != null) {
                    sb.append(" (").append(consumerGroup).append(")");
                }

                ctx = TxTrace.startTx(sb.toString());
                if (ctx != null) {
                    KafkaProfile.recvKafkaHeader(ctx, _topic, _headers);

                    //mtid count
                    if (ctx.mtid != 0 && WeaveConf.mtidConnectCount != null) {
                        // When isFull reports true, clear runs before this mtid is counted, so
                        // counts can start over from 0.
                        if (WeaveConf.mtidConnectCount.isFull()) {
                            WeaveConf.mtidConnectCount.clear();
                        }

                        // get returns the count from before this batch, and add then raises it by
                        // 1.
                        int cntTx = WeaveConf.mtidConnectCount.get(ctx.mtid);
                        if ( cntTx < mtidCnt) {
                            WeaveConf.mtidConnectCount.add(ctx.mtid, 1);
                        } else {
                            if (cntTx< cnt) {
                                WeaveConf.mtidConnectCount.add(ctx.mtid, 1);
                                ctx.mtid = 0;
                            } else {
                                // After the context is dropped and detached, endTx in finally
                                // receives null for this batch.
                                ctx = null;
                                TraceContextManager.detach();
                            }
                        }
                    }
                }
            }
        } catch(Throwable inject) {
            if (Logger.checkOk("kafa-batch", 10) && errLogCount > 0) {
                Logger.println("kafa-batch", inject);
                errLogCount--;
            }
        }

        Throwable e = null;
        try {
            OriginMethod.call();
        } catch(Throwable t) {
            e = t;
            // The exception is rethrown unchanged. e only passes it on to endTx.
            throw t;
        } finally {
            TxTrace.endTx(ctx, e);
        }
    }
}
