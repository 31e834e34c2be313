/*
 * Labels a text parameter in traces by its CharSequence content, or by the word null when it is
 * unset.
 */
package io.asyncer.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class StringCodec {
	@Weaving
	private static class StringMySqlParameter {

		private CharSequence value;

		public String _param_() {
			return value == null ? "null" : value.toString();
		}
	}
}
