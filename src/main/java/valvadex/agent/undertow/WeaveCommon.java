package valvadex.agent.undertow;

import io.undertow.util.AttachmentKey;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

/**
 * A single shared static key; each AttachmentKey.create call yields a distinct key.
 */
@Weaving
public class WeaveCommon {
	// key for the trace context attached to an exchange
	public static final AttachmentKey<TraceContext> attachedCtx = AttachmentKey.create(TraceContext.class);
}
