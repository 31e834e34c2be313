/*
 * Traces each producer send as an outgoing call named by the topic. When the record carries a
 * caller transaction id, a new transaction linked to that caller is started, and the returned
 * future is wrapped so that get or cancel ends that transaction. The outgoing call is closed as
 * soon as the original send returns or throws.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring4_0.KafkaProfile;

@Weaving
public  abstract class KafkaProducer<K, V>  implements Producer<K, V>{
	
	public Future<RecordMetadata> send( ProducerRecord<K, V> record, Callback callback) {
		TraceContext ctx = null;
		// A zero txid means there is no caller transaction, so ctx stays null and the returned
		// future is not wrapped.
		boolean hasCallerTx = record.txid!=0 ;
        if(hasCallerTx){
        	ctx = TxTrace.startTx("[reactor-kafka-scheduler] "+record.topic());
        	if(ctx!=null) {
	        	ctx.mtid = record.mtid;
	        	ctx.mcaller_txid = record.txid;
	        	ctx.mcaller_stepId =record.stepId;
        	}
        }
		
		Headers headers = record.headers();
		String url = record.topic();
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver=ConfTrace.trace_kafka_name_producer;
		spec.host="";
		spec.port=0;
		spec.url=url;
		spec.stepId=KafkaProfile.sendKafkaHeader(headers);
		HttpcContext hc = TxHttpC.startHttpCall(spec);
		try {
			Future<RecordMetadata> f = OriginMethod.call();
			if( ctx != null ) {
				f = new MyFuture(f, ctx);
			}
			return f;
		} finally {
			// This finally block runs even when the original send throws, so the call is closed
			// either way. endTx is reached with a null ctx when no transaction was started.
			TxHttpC.endHttpCall(hc,0, null, null);
			TxTrace.endTx(ctx, null);
		}
	}
	
	public static class MyFuture implements Future<RecordMetadata> {
		Future<RecordMetadata> out;
		TraceContext traceContext;
		public MyFuture(Future<RecordMetadata> f, TraceContext traceContext) {
			this.out=f;
			this.traceContext=traceContext;
		}
		public boolean cancel(boolean mayInterruptIfRunning) {
			try {
				return out.cancel(mayInterruptIfRunning);
			}finally {
				TxTrace.endTx(traceContext, null);
				// Clearing the context means that any later get or cancel on this future passes
				// null to endTx.
				traceContext=null;
			}
		}
		public boolean isCancelled() {
			return out.isCancelled();
		}
		public boolean isDone() {
			return out.isDone();
		}
		public RecordMetadata get() throws InterruptedException, ExecutionException {
			try {
				return out.get();
			}finally {
				TxTrace.endTx(traceContext, null);
				traceContext=null;
			}
		}
		public RecordMetadata get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException ,TimeoutException{
			try {
				return out.get(timeout,unit);
			}finally {
				TxTrace.endTx(traceContext, null);
				traceContext=null;
			}
		}
		
		
	}
}
