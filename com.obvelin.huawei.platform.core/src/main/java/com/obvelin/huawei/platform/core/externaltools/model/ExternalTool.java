package com.obvelin.huawei.platform.core.externaltools.model;

import java.util.Map;

/**
 * An outside program listed in the external tools descriptor. Every getter answers "" for a value
 * the descriptor leaves out; paths are relative to the external tools folder.
 */
public class ExternalTool {
	private final Map<String, String> values;

	/**
	 * @param values the descriptor's values keyed by their names there (chip, nameEN, nameCN, descEN,
	 *            descCN, docEN, docCN, icon, exe)
	 */
	public ExternalTool(Map<String, String> values) {
		this.values = values;
	}

	private String get(String name) {
		String value = values.get(name);
		return value == null ? "" : value; //$NON-NLS-1$
	}

	/** Comma-separated names of the chips the tool suits. */
	public String getChipName() {
		return get("chip"); //$NON-NLS-1$
	}

	public String getNameENAttr() {
		return get("nameEN"); //$NON-NLS-1$
	}

	public String getNameCNAttr() {
		return get("nameCN"); //$NON-NLS-1$
	}

	public String getDescEN() {
		return get("descEN"); //$NON-NLS-1$
	}

	public String getDescCN() {
		return get("descCN"); //$NON-NLS-1$
	}

	public String getDocEN() {
		return get("docEN"); //$NON-NLS-1$
	}

	public String getDocCN() {
		return get("docCN"); //$NON-NLS-1$
	}

	public String getIconPath() {
		return get("icon"); //$NON-NLS-1$
	}

	public String getExePath() {
		return get("exe"); //$NON-NLS-1$
	}
}
