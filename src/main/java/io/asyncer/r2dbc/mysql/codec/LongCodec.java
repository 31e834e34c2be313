/*
 * Labels a long parameter in traces by its decimal text, with no L suffix.
 */
package io.asyncer.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class LongCodec {

	@Weaving
	private static final class LongMySqlParameter {

		private long value;

		public String _param_() {
			return Long.toString(value);
		}
	}
}
