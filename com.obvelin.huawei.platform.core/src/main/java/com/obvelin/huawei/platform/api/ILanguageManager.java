package com.obvelin.huawei.platform.api;

import java.io.IOException;

/**
 * Stores the language the platform starts in.
 */
public interface ILanguageManager {
	/**
	 * Stores nl (for example "en_US" or "zh_CN") as the language of the next start.
	 */
	void setLanguage(String nl) throws IOException;
}
