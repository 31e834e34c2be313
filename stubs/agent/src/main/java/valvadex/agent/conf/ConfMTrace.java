/* Stand-in for the Valvadex agent's multi-trace settings, read from Configure under their own names. */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {
	private static final Configure conf = Configure.getInstance();
	public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
	public static boolean mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
	public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
	public static boolean mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", false);
	public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", true);
	public static int mtrace_rate = conf.getInt("mtrace_rate", 100);
	public static String custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
	public static boolean _custom_trace_header_enabled = custom_trace_header_key.length() > 0;
	public static String _trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "x-wtap-po");
	public static String _trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "x-wtap-sp1");
	public static String _trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "x-wtap-mst");
	public static String _trace_mtrace_traceparent_key = conf.getValue("_trace_mtrace_traceparent_key", "traceparent");
}
