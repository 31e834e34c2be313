/*
 * Renders arrays of bound parameters as comma-separated text, and holds two lookup maps built from
 * the short constants of DataTypes, one keyed by value and one by name.
 */
package dev.miku.r2dbc.mysql.codec;

import dev.miku.r2dbc.mysql.Parameter;
import dev.miku.r2dbc.mysql.constant.DataTypes;

import valvadex.util.ClassUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.StringIntMap;

public class MyCodecAccess {
    public static StringBuilder toString(StringBuilder sb, Parameter values[]) {
        if (values == null)
            return sb;
        for (int i = 0; i < values.length; i++) {
            // A comma goes before each entry whenever the builder already holds text, so a builder
            // passed in non-empty, or reused across calls, keeps its entries separated.
            if (sb.length() > 0)
                sb.append(',');
            // Entries that are not AbstractParameter, including null slots, print as null.
            if (values[i] instanceof AbstractParameter)
                sb.append(((AbstractParameter) values[i])._param_());
            else
                sb.append("null");
        }
        return  sb;
    }

    static public IntKeyMap<String> values = ClassUtil.getConstantValueMap(DataTypes.class,  short.class);
    static public StringIntMap names = ClassUtil.getConstantKeyMap(DataTypes.class,  short.class);

    public static String toString(Parameter values[]) {
        if (values == null)
            return "";

        return toString(new StringBuilder(), values).toString();
    }

}
