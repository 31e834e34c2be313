/*
 * Labels a MySQL parameter for trace output. The label is the WeaveCodecAccess.values entry at its
 * type's ordinal, or else the type's enum name.
 */
package io.asyncer.r2dbc.mysql.codec;

import io.asyncer.r2dbc.mysql.MySqlParameter;

import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class AbstractMySqlParameter implements MySqlParameter {

	public String _param_() {
		String name = WeaveCodecAccess.values.get(getType().ordinal());
		if (name != null) {
			return name;
		} else {
			return getType() != null ? getType().name() : "null";
		}
	}
}
