package com.obvelin.huawei.platform.ui.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

/**
 * Reads and writes the framework's config.ini in the configuration area (where osgi.nl is kept).
 */
public class IniUtils {
	private static final String CONFIG_INI = "config.ini"; //$NON-NLS-1$

	public static File getConfigFile() {
		return new File(Platform.getConfigurationLocation().getURL().getFile(), CONFIG_INI);
	}

	/**
	 * The value of key in config.ini; "" when the key or the file is missing.
	 */
	public static String getIniConfiguration(String key) {
		return getIniConfiguration(getConfigFile(), key);
	}

	public static String getIniConfiguration(File file, String key) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (IOException e) {
			return ""; //$NON-NLS-1$
		} finally {
			EncryptZipUtil.close(in);
		}
		String value = props.getProperty(key);
		return value == null ? "" : value.trim(); //$NON-NLS-1$
	}

	/**
	 * Sets key to value in file: the key's line is rewritten (or appended), all other lines are kept.
	 */
	public static void setIniConfiguration(File file, String key, String value) throws IOException {
		List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)
				: new ArrayList<String>();
		String entry = key + "=" + value; //$NON-NLS-1$
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.startsWith(key)
					&& (line.length() == key.length() || "=: \t".indexOf(line.charAt(key.length())) >= 0)) { //$NON-NLS-1$
				lines.set(i, entry);
				found = true;
			}
		}
		if (!found) {
			lines.add(entry);
		}
		Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
	}
}
