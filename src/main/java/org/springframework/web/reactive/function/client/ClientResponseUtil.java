/*
 * Reads the status code from a ClientResponse by reflection. The methods are resolved once in the
 * static block, which leaves each one null when it is absent. statusCode then picks whichever of
 * them exist at call time.
 */
package org.springframework.web.reactive.function.client;

import java.lang.reflect.Method;

import valvadex.agent.Logger;

public class ClientResponseUtil {
	private static final Method STATUS_CODE_METHOD;
	private static final Method STATUS_CODE_VALUE_METHOD;
	private static final Method RAW_STATUS_CODE_METHOD;

	static {
		Method statusCodeMethod = null;
		Method statusCodeValueMethod = null;
		Method rawStatusCodeMethod = null;

		try {
			statusCodeMethod = ClientResponse.class
					.getMethod("statusCode");
			// value() is looked up on whatever type statusCode() declares, so it is found only if
			// that return type has such a method.
			Class<?> responseStatusType = statusCodeMethod.getReturnType();
			try {
				statusCodeValueMethod = responseStatusType.getMethod("value");
				Logger.println("ClientResponse",
				"tracing with statusCode().value()");
			} catch (NoSuchMethodException e1) {
				Logger.println("ClientResponse", "no statusCode().value()");
			}
		} catch (NoSuchMethodException e) {
			Logger.println("ClientResponse", "no statusCode()");
		}

		try {
			rawStatusCodeMethod = ClientResponse.class
					.getMethod("rawStatusCode");
			Logger.println("ClientResponse",
					"tracing with rawStatusCode()");
		} catch (NoSuchMethodException e) {
			Logger.println("ClientResponse", "no rawStatusCode()");
		}

		// The final fields are assigned once here, from locals that stay null for each lookup that
		// failed; statusCode relies on those nulls.
		STATUS_CODE_METHOD = statusCodeMethod;
		STATUS_CODE_VALUE_METHOD = statusCodeValueMethod;
		RAW_STATUS_CODE_METHOD = rawStatusCodeMethod;
	}

	public static int statusCode(ClientResponse response) {
		try{
			// statusCode().value() is preferred; rawStatusCode() is used if either of the first
			// two is missing, or if statusCode() throws for a code with no HttpStatus constant.
			if (STATUS_CODE_METHOD != null && STATUS_CODE_VALUE_METHOD != null) {
				Object statusCode = STATUS_CODE_METHOD.invoke(response);
				// The Integer cast unboxes the int returned by value(); any failure here goes to
				// the rawStatusCode fallback below.
				return (Integer) STATUS_CODE_VALUE_METHOD.invoke(statusCode);
			} else if (RAW_STATUS_CODE_METHOD != null) {
				return (Integer) RAW_STATUS_CODE_METHOD.invoke(response);
			} else {
				return 0;
			}
		}catch(Throwable t){
			try {
				// When rawStatusCode() is absent or also throws, the result is 0, the same value
				// used when no method was found at all.
				return RAW_STATUS_CODE_METHOD == null ? 0 : (Integer) RAW_STATUS_CODE_METHOD.invoke(response);
			} catch (Throwable t2) {
				return 0;
			}
		}
	}
}
