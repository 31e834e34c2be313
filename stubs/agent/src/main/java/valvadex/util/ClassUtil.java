/* Stand-in for the Valvadex agent: a class's static constants as maps. */
package valvadex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassUtil {
	/** Value to name of the static fields of the given type. */
	public static IntKeyMap<String> getConstantValueMap(Class<?> c, Class<?> type) {
		IntKeyMap<String> m = new IntKeyMap<>();
		for (Field f : c.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
				try {
					m.put(((Number) f.get(null)).intValue(), f.getName());
				} catch (IllegalAccessException e) {
				}
			}
		}
		return m;
	}

	/** Name to value of the static fields of the given type. */
	public static StringIntMap getConstantKeyMap(Class<?> c, Class<?> type) {
		StringIntMap m = new StringIntMap();
		getConstantValueMap(c, type).forEach((v, name) -> m.put(name, v));
		return m;
	}
}
