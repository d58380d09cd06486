package com.obvelin.huawei.platform.ui.internal;

/**
 * Decodes standard Base64 text.
 */
public class Base64 {

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
