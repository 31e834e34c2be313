/*
 * Carries trace data across Kafka. On the consumer side, recvKafkaHeader decodes every record
 * header into a map and can record them as a profile message step. When mtrace is on, it also
 * fills the trace context from the traceparent, POID, caller, spec and custom headers. If no
 * nonzero mtid came in, createId provides a sampled one. On the producer side, sendKafkaHeader
 * adds the matching headers from the thread's local context and returns the caller step id it
 * used.
 */
package valvadex.spring4_0;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {
	/**
	 * A shared countdown that throttles logging of traceparent parse failures. It logs while the
	 * value before the decrement is still at least 0, so a start of 30 allows 31 log lines.
	 */
	static int mtraceErrorCount = 30;
	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null)
			return;
		boolean headerEnabledKafka = Configure.getInstance().getBoolean("trace_kafka_header_enabled", false);
		// Header decoding is skipped entirely when neither header profiling nor mtrace needs the
		// values.
		if (headerEnabledKafka == false && ConfMTrace.mtrace_enabled == false) {
			return;
		}

		final Map<String, String> m = new HashMap<String, String>();
		if (headers != null) {
			headers.forEach(h -> {
				int vlen=0;
				try {
					byte[] bytes = h.value();
					// A null value is recorded as the literal text "null", so the key still shows
					// up in the profile.
					if(bytes == null) {
						m.put(h.key(), "null");
						return;
					}
					vlen = bytes.length;
					// Long values are cut to their first 1024 bytes before decoding with the
					// platform charset. For example, a 3000-byte value keeps bytes 0 to 1023.
					if(vlen > 1024) {
						m.put(h.key(), new String(bytes, 0, 1024));
						return;
					}
					m.put(h.key(), new String(bytes));										
				} catch (Exception e) {
					// On a decoding failure, only the size is kept, for example "byte[2048]". It
					// reads "byte[0]" if the failure came before the length was read.
					m.put(h.key(), "byte["+vlen+"]");
				}
			});
		}

		if (headerEnabledKafka == true) {
			int start_time = ctx.getElapsedTime();
			int hash=HashUtil.hash("KAFKA-HEADERS");
			// The text is registered under its hash so the step can refer to it through step.hash.
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");			
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;			
			StringBuilder sb=new StringBuilder();
			for(String k : m.keySet()) {
				sb.append(k).append("=");
				// Keys in the HTTP header ignore list are listed with "#" in place of their value.
				if (ConfTrace.trace_http_header_ignore_keys.hasKey(k) == false) {
					sb.append(StringUtil.limiting(m.get(k), 1024)).append("\n");
				}else {
					sb.append("#\n");	
				}												
			}			
			step.desc = sb.toString();
			ctx.profile.add(step);
		}

		if (ConfMTrace.mtrace_enabled) {
			String traceparent = m.get(ConfMTrace._trace_mtrace_traceparent_key);
			long tmpcaller = 0;
			boolean is_traceparent = false;
			if (traceparent != null) {
				is_traceparent = true;
				traceparent = traceparent.trim();
				// The value is expected to look like version-traceid-parentid-flags. Fewer than
				// four dash-separated parts leaves the context untouched.
				String tmp[] = traceparent.split("-");
				if (tmp.length >= 4) {
					traceparent = tmp[1];
					ctx.mcallerTraceparentValue = traceparent;
					try {
						// Only the characters after index 16 of the trace id are parsed, as
						// unsigned hex. For a 32-character id, that is its last 16 hex digits.
						ctx.mtid = Long.parseUnsignedLong(traceparent.substring(16), 16);
						// A zero mtid is not marked as built, so the fallback at the end still
						// assigns one.
						if (ctx.mtid != 0) {
							ctx.mtid_build_checked = true;
						}
					} catch (Throwable t) {
						if (mtraceErrorCount-- >= 0) {
							Logger.println("traceparent", t);
						}
					}
					try {
						// The parent-id part becomes the caller step id.
						tmpcaller = Long.parseUnsignedLong(tmp[2], 16);
						ctx.mcaller_stepId = tmpcaller;
					} catch (Throwable t) {
						if (mtraceErrorCount-- >= 0) {
							Logger.println("traceparent", t);
						}
					}
				}
			}

			String poid = m.get(ConfMTrace._trace_mtrace_poid_key);
			if (poid != null) {
				ctx.setCallerPOID(poid);
				if (ConfMTrace.mtid_mtrace_enabled) {
					String caller = m.get(ConfMTrace._trace_mtrace_caller_key);
					if(caller != null) {
						ctx.setTransferMTID_CALLERTX(caller);
					}
				}
				if (ConfMTrace.stat_mtrace_enabled) {
					String spec = m.get(ConfMTrace._trace_mtrace_spec_key1);
					if (spec != null && spec.length() > 0) {
						ctx.setTransferSPEC_URL1(spec);
					}
				}
			}

			// When a traceparent header was present, its parent id wins over any caller step id
			// set by the caller header above. If it failed to parse, 0 is used, and the caller
			// txid is reset in either case.
			if (is_traceparent && tmpcaller != ctx.mcaller_stepId) {
				ctx.mcaller_stepId = tmpcaller;
				ctx.mcaller_txid = 0;
			}

			if (ConfMTrace._custom_trace_header_enabled) {
				String value = m.get(ConfMTrace.custom_trace_header_key);
				if (value != null) {
					ctx.customTrace(value);
				}
			}

			// Runs only when no nonzero mtid came in, so that createId applies its sampling.
			if (ctx.mtid_build_checked == false) {
				ctx.mtid = createId();
				ctx.mtid_build_checked = true;
			}
		}
	}
	
	/**
	 * Returns 0 when the rate is 0 or below. With all-transaction mode it always returns a new
	 * key. Otherwise two digits of the key act as a percentage: key 123456 gives 123456/100%100 =
	 * 34, so the key is kept only if mtrace_rate is greater than 34.
	 */
	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0)
			return 0;
		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		}

		long mtid = KeyGen.next();
		if (Math.abs(mtid / 100 % 100) < ConfMTrace.mtrace_rate)
			return mtid;

		return 0;
	}

	/**
	 * Returns 0 unless the caller header was added. The same stepId goes into the traceparent
	 * value, so traceparent is built with 0 when mtid is 0 or mtid tracing is off. Any failure,
	 * including null headers, is logged and the step id gathered so far is returned.
	 */
	public static long sendKafkaHeader(Headers headers) {
		long stepId = 0;

		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
					if (ConfMTrace.stat_mtrace_enabled) {
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
					}
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
					}

					if (ConfMTrace.mtrace_traceparent_enabled) {
						String value = ctx.trasferMTID_TRACEPARENT(stepId);
						if (value != null) {
							headers.add(ConfMTrace._trace_mtrace_traceparent_key, value.getBytes());
						}
					}
				}


			}
		} catch (Throwable th) {
			Logger.println("A134", 10, th);
		}
		return stepId;
	}
}
