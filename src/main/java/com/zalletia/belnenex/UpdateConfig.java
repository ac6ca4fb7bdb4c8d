package com.zalletia.belnenex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings in res/raw/update: the update address, the name parts of the receivers' own access
 * points and the networks to leave out, each list ':'-separated.
 */
public class UpdateConfig {
	private final Properties properties = new Properties();

	public static UpdateConfig parse(InputStream in) throws IOException {
		UpdateConfig config = new UpdateConfig();
		config.properties.load(in);
		return config;
	}

	public String getUrl() {
		// A missing key gives an empty string, never null.
		return properties.getProperty("url", "");
	}

	public String getKey() {
		return properties.getProperty("key", "");
	}

	public String getExcludedSsids() {
		return properties.getProperty("excluded_ssids", "");
	}
}
