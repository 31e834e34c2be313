/* Stand-in for the Valvadex agent's trace settings, read from Configure under their own names. */
package valvadex.agent.conf;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Configure;

public class ConfTrace {
	private static final Configure conf = Configure.getInstance();
	public static boolean trace_kafka_group_id_enabled = conf.getBoolean("trace_kafka_group_id_enabled", true);
	public static String trace_kafka_name_consumer = conf.getValue("trace_kafka_name_consumer", "kafka-consumer");
	public static String trace_kafka_name_producer = conf.getValue("trace_kafka_name_producer", "kafka-producer");
	public static boolean trace_spring_async_annotation_enabled = conf.getBoolean("trace_spring_async_annotation_enabled", true);
	public static boolean trace_spring_async_annotation_mtrace_enabled = conf.getBoolean("trace_spring_async_annotation_mtrace_enabled", false);
	public static String trace_spring_async_annotation_name_prefix = conf.getValue("trace_spring_async_annotation_name_prefix", "@Async");
	public static boolean _has_changed_spring_async_annotation_name_prefix = false;
	public static int trace_sql_param_length = conf.getInt("trace_sql_param_length", 20);
	public static KeySet trace_http_header_ignore_keys = new KeySet(conf.getValue("trace_http_header_ignore_keys", "cookie,authorization"));

	/** Comma-separated names, compared without case. */
	public static class KeySet {
		private final Set<String> keys = new HashSet<>();

		KeySet(String list) {
			for (String k : list.split(",")) {
				if (k.trim().length() > 0) {
					keys.add(k.trim().toLowerCase());
				}
			}
		}

		public boolean hasKey(String key) {
			return key != null && keys.contains(key.toLowerCase());
		}
	}
}
