/*
 * Joins MySQL parameters into one comma-separated trace string. Each AbstractMySqlParameter
 * contributes its label, and any other entry becomes null. MySqlType's short constants are also
 * kept here as two lookup maps.
 */
package io.asyncer.r2dbc.mysql.codec;

import io.asyncer.r2dbc.mysql.MySqlParameter;
import io.asyncer.r2dbc.mysql.constant.MySqlType;

import valvadex.util.ClassUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.StringIntMap;

public class WeaveCodecAccess {
	
	public static StringBuilder toString(StringBuilder builder, MySqlParameter[] params) {
		if( params==null) return builder;
		for (int i = 0; i < params.length; i++) {
			// The comma test looks at the whole builder, so text already in a passed builder gets
			// a comma before the first parameter.
			if (builder.length() > 0) {
				builder.append(',');
			}
			if( params[i] instanceof AbstractMySqlParameter ) {
				builder.append(((AbstractMySqlParameter)params[i])._param_());
			} else {
				builder.append("null");
			}
		}
		return builder;
	}
	
	public static IntKeyMap<String> values = ClassUtil.getConstantValueMap(MySqlType.class, short.class);
	
	public static StringIntMap names = ClassUtil.getConstantKeyMap(MySqlType.class, short.class);
	
	public static String toString(MySqlParameter[] params) {
		if( params==null) return "";
		else return toString(new StringBuilder(), params).toString();
	}
}
