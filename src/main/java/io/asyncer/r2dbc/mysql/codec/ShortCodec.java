/*
 * Labels a short parameter in traces by its decimal text, so 300 prints as 300.
 */
package io.asyncer.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class ShortCodec {

	@Weaving
	static final class ShortMySqlParameter {

		private short value;

		public String _param_() {
			return Short.toString(value);
		}
	}
}
