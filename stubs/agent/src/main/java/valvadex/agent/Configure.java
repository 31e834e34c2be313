/* Stand-in for the Valvadex agent's settings: a properties file with system properties over it. */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class Configure {
	private static final Configure instance = new Configure();
	private final Properties props = new Properties();

	private Configure() {
		String file = System.getProperty("valvadex.config");
		File f = new File(file == null ? "valvadex.conf" : file);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (Exception e) {
				Logger.println("Configure", "cannot read " + f + ": " + e);
			}
		}
	}

	public static Configure getInstance() {
		return instance;
	}

	public String getValue(String key, String def) {
		String v = System.getProperty(key);
		if (v == null) {
			v = props.getProperty(key);
		}
		return v == null ? def : v.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(getValue(key, Boolean.toString(def)));
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getValue(key, Integer.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
