/*
 * Finds the transaction id linked to a reactive request. It first looks for the "WTP-TXID"
 * attribute on a native jakarta HttpServletRequest, then for the exchange header when undertow
 * support is on. It returns 0 in every other case, including any exception.
 */
package valvadex.spring4_0;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {
	static boolean jakarta_enabled = false;
	static {
		// Checks whether the jakarta servlet API can be loaded, so that the servlet attribute
		// lookup is only tried when it can.
		try {
			Class.forName("jakarta.servlet.http.HttpServletRequest");
			jakarta_enabled = true;
		} catch (Exception e) {
			jakarta_enabled = false;
		}		
	}

    public static long getTxid(ServerHttpRequest req) {
		try {
			if (jakarta_enabled) {
				// If the request is not an AbstractServerHttpRequest, this cast throws and the
				// catch returns 0 without trying the header.
				Object o = ((AbstractServerHttpRequest) req).getNativeRequest();
				if(o instanceof HttpServletRequest) {
					Long rtx = (Long) ((HttpServletRequest) o).getAttribute("WTP-TXID");
					return rtx == null ? 0 : rtx;
				}
			}
			if (WeaveConf.springboot_undertow_enabled == false) {
				return 0;
			}
			String sval = req.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
			
			if (sval == null) {
				return 0;
			}
			// CastUtil.clong turns the header text into the id.
			return CastUtil.clong(sval);
		} catch (Throwable t) {
			return 0;
		}		
	}
}
