package com.obvelin.huawei.platform.ui.internal;

/**
 * The strings passed here are hidden from a reader on purpose. This build does not decode them:
 * decode returns its argument unchanged.
 */
public class StringConstants {

	public static String decode(String s) {
		return s;
	}
}
