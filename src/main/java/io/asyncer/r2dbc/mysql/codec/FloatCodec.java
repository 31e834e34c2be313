/*
 * Labels a float parameter in traces by Float.toString, so 2.5f prints as 2.5.
 */
package io.asyncer.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class FloatCodec {

	@Weaving
	private static final class FloatMySqlParameter {

		private float value;

		public String _param_() {
			return Float.toString(value);
		}
	}
}
