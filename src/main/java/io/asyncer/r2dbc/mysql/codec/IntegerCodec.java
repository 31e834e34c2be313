/*
 * Labels an int parameter in traces by its decimal text, so -7 prints as -7.
 */
package io.asyncer.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class IntegerCodec {

	@Weaving
	static final class IntMySqlParameter {

		private int value;

		public String _param_() {
			return Integer.toString(value);
		}
	}
}
