package dev.miku.r2dbc.mysql.codec;

import dev.miku.r2dbc.mysql.Parameter;

import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class AbstractParameter implements Parameter {

	/**
	 * Uses the type name mapped in MyCodecAccess.values, else "null".
	 */
	public String _param_() {
		String name = MyCodecAccess.values.get((int) getType());
		return name != null ? name : "null";
	}
}
