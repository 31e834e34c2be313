/* Stand-in for the Valvadex agent: in a weave method, stands for "run the original body"; the weaver replaces each call. */
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static <T> T call() {
		throw new IllegalStateException("not woven");
	}

	public static <T> T callThrowable() throws Throwable {
		throw new IllegalStateException("not woven");
	}

	public static <T> T callRestClientException() {
		throw new IllegalStateException("not woven");
	}

	public static <T> T callDataAccessException() {
		throw new IllegalStateException("not woven");
	}
}
