/*
 * Labels a byte parameter in traces by its decimal text, so -5 prints as -5.
 */
package io.asyncer.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class ByteCodec {

	@Weaving
	static final class ByteMySqlParameter {

		private byte value;

		public String _param_() {
			return Byte.toString(value);
		}
	}
}
