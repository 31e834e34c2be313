/* Stand-in for the Valvadex agent: one running transaction, its profile of steps and its multi-trace links. */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.agent.api.trace.Response;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.KeyGen;

public class TraceContext {
	private static final String POID = Long.toHexString(KeyGen.next());

	public final long txid;
	public final String name;
	public final long startTime = System.currentTimeMillis();
	public Response response;
	public volatile boolean closed;
	public Throwable exception;
	public final List<Step> profile = Collections.synchronizedList(new ArrayList<>());

	public long mtid;
	public boolean mtid_build_checked;
	public long mcaller_txid;
	public long mcaller_stepId;
	public String mcallerTraceparentValue;
	public String mcaller_poid;
	public String mcaller_spec;
	public String customTrace;
	public long httpc_stepId;
	public boolean is_llm_call;
	public Object option;
	public SqlStepX rs_async_sql;
	public long rs_async_stime;

	public TraceContext(long txid, String name) {
		this.txid = txid;
		this.name = name;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	public static String transferPOID() {
		return POID;
	}

	public String transferSPEC_URL1() {
		return name;
	}

	/** mtid, txid and the caller step id in hex, read back by setTransferMTID_CALLERTX. */
	public String transferMTID_CALLERTX(long stepId) {
		return Long.toHexString(mtid) + "," + Long.toHexString(txid) + "," + Long.toHexString(stepId);
	}

	/** W3C traceparent with the mtid as the low half of the trace id; null while there is no mtid. */
	public String trasferMTID_TRACEPARENT(long stepId) {
		return mtid == 0 ? null : String.format("00-%016x%016x-%016x-01", 0L, mtid, stepId);
	}

	public void setCallerPOID(String poid) {
		mcaller_poid = poid;
	}

	public void setTransferSPEC_URL1(String spec) {
		mcaller_spec = spec;
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] v = value.split(",");
		if (v.length == 3) {
			try {
				mtid = Long.parseUnsignedLong(v[0].trim(), 16);
				mcaller_txid = Long.parseUnsignedLong(v[1].trim(), 16);
				mcaller_stepId = Long.parseUnsignedLong(v[2].trim(), 16);
				mtid_build_checked = mtid != 0;
			} catch (NumberFormatException e) {
			}
		}
	}

	public void customTrace(String value) {
		customTrace = value;
	}

	public void handleEndTxErrorStack(Throwable t) {
		exception = t;
	}
}
