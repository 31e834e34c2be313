/* Stand-in for the Valvadex agent: the texts that hashes stand for (the collector's dictionary), kept here for the report. */
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
	public static final Table MESSAGE = new Table();
	public static final Table DBC = new Table();
	public static final Table SQL = new Table();
	/** Runs when the dictionary is sent again; named by the part that registers it. */
	public static final Map<String, Runnable> resets = new ConcurrentHashMap<>();

	public static void dbc(int hash, String text) {
		DBC.add(hash, text);
	}

	public static class Table {
		private final Map<Integer, String> texts = new ConcurrentHashMap<>();

		public void add(int hash, String text) {
			if (text != null) {
				texts.put(hash, text);
			}
		}

		public String get(int hash) {
			return texts.get(hash);
		}
	}
}
