package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.ILanguageManager;

import java.io.IOException;

/**
 * Stores the language as osgi.nl in config.ini, which the framework reads at the next start.
 */
public class LanguageManager implements ILanguageManager {
	public void setLanguage(String nl) throws IOException {
		IniUtils.setIniConfiguration(IniUtils.getConfigFile(), "osgi.nl", nl); //$NON-NLS-1$
	}
}
