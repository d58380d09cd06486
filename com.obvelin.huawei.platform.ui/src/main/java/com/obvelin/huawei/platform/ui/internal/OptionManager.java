package com.obvelin.huawei.platform.ui.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a Windows-style ini file: "[Group]" lines, then "key=value" lines; lines starting with ";"
 * or "#" are comments.
 */
public class OptionManager {
	private File file;
	private Map<String, Map<String, String>> groups = new HashMap<String, Map<String, String>>();

	public OptionManager(File file) {
		this.file = file;
	}

	/**
	 * Loads the file; a file that cannot be read leaves no options.
	 */
	public void readFile() {
		groups.clear();
		String text;
		try {
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return;
		}
		Map<String, String> group = null;
		for (String line : text.replace("\uFEFF", "").split("\r?\n")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.startsWith("[") && line.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
				group = new HashMap<String, String>();
				groups.put(line.substring(1, line.length() - 1).trim(), group);
			} else if (group != null && eq > 0 && !line.startsWith(";") && !line.startsWith("#")) { //$NON-NLS-1$ //$NON-NLS-2$
				group.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	/**
	 * The value of key in group; null when either is missing.
	 */
	public String getOption(String group, String key) {
		Map<String, String> options = groups.get(group);
		return options == null ? null : options.get(key);
	}
}
