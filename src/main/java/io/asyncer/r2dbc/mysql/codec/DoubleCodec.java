/*
 * Labels a double parameter in traces by Double.toString, so 1e20 prints as 1.0E20.
 */
package io.asyncer.r2dbc.mysql.codec;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;

@SkipLoad
public class DoubleCodec {

	@Weaving
	private static final class DoubleMySqlParameter {

		private double value;

		public String _param_() {
			return Double.toString(value);
		}
	}
}
