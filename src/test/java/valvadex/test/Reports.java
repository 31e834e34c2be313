package valvadex.test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/** Reads the transaction reports that the agent prints, and sends plain (untraced) requests. */
public class Reports {
	private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	static {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				synchronized (captured) {
					captured.write(b, off, len);
				}
			}
		}, true));
	}

	/** Every reported transaction whose first line contains part, with its step lines. */
	public static List<String> txs(String part) {
		String all;
		synchronized (captured) {
			all = captured.toString(StandardCharsets.UTF_8);
		}
		List<String> found = new ArrayList<>();
		for (String block : all.split("(?m)^(?=\\[valvadex\\] TX )")) {
			if (block.startsWith("[valvadex] TX ") && block.lines().findFirst().get().contains(part)) {
				StringBuilder sb = new StringBuilder();
				block.lines().takeWhile(l -> sb.length() == 0 || l.startsWith("  ")).forEach(l -> sb.append(l).append('\n'));
				found.add(sb.toString());
			}
		}
		return found;
	}

	/** The last transaction reported under part, waiting up to 15 seconds for it. */
	public static String awaitTx(String part) throws InterruptedException {
		return awaitTx(part, 0);
	}

	/** The transaction reported under part after the first index ones, waiting up to 15 seconds for it. */
	public static String awaitTx(String part, int index) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			List<String> found = txs(part);
			if (found.size() > index) {
				return found.get(found.size() - 1);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no transaction reported for " + part);
	}

	public interface Body {
		void run(TraceContext ctx) throws Exception;
	}

	/** Runs body inside a new transaction on this thread and returns that transaction's report. */
	public static String inTx(String name, Body body) throws Exception {
		TraceContext ctx = TxTrace.startTx(name);
		try {
			body.run(ctx);
		} finally {
			TxTrace.endTx(ctx, null);
		}
		return awaitTx("TX " + name + " ");
	}

	public static long field(String tx, String name) {
		return Long.parseLong(tx.replaceAll("(?s).*? " + name + "=(-?\\d+).*", "$1"));
	}

	public static HttpResponse<String> get(String url, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
	}
}
