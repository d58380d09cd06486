/*
 * Offers key generation, digesting, encryption and decryption of byte arrays, all carried out by
 * reflection through ReflectUtil. The class, method and algorithm names it calls are held in
 * static fields filled by StringConstants.decode when the class loads. The operations therefore
 * depend only on those resolved names and on ReflectUtil. encrypt and decrypt build a key object
 * from the given bytes, obtain a cipher instance, initialise it with a mode number and that key,
 * then run one final call over the whole input.
 */
package com.obvelin.huawei.platform.ui.internal;

public class Encrypter {
	/**
	 * Each name is resolved once, at class initialisation, and shared by every call.
	 */
	private static String JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC = StringConstants
			.decode("187958449800586119358400923312987723425195653526398743365917563628800730467");
	private static String JAVAX_CRYPTO_KEY_GENERATOR = StringConstants
			.decode("667762555652679592407142633138705304024159091588244639608690");
	private static String JAVAX_CRYPTO_CIPHER = StringConstants
			.decode("2372369165658055551685175406144533500231443826");
	private static String DIGEST = StringConstants.decode("110403869045620");
	private static String JAVA_SECURITY_MESSAGE_DIGEST = StringConstants
			.decode("43762486840192036693690957311772906280142613827505875069398512500");
	private static String GET_INSTANCE = StringConstants
			.decode("124998463548682745364243301");
	private static String GENERATE_KEY = StringConstants
			.decode("124998354886937044931274105");
	private static String CIPER_ALGORITHM = StringConstants
			.decode("372630397927317721442788065197747300372205629031");
	private static String MD5 = StringConstants.decode("5063733");
	private static String DO_FINAL = StringConstants
			.decode("28269845878301036");
	private static String GET_ENCODED = StringConstants
			.decode("488275247111073264067940");
	private static String INIT = StringConstants.decode("1768843636");
	private static String KEY_ALGORITHM = StringConstants.decode("4277587");

	/**
	 * 初始化秘钥<br>
	 * 
	 * @return
	 * @throws Exception
	 */
	public static byte[] initKey() throws Exception {
		// 初始化KeyGenerator
		Object keyGenerator = ReflectUtil.getInstance(JAVAX_CRYPTO_KEY_GENERATOR, GET_INSTANCE, KEY_ALGORITHM);
		// 初始化秘钥长度
		ReflectUtil.invoke(keyGenerator, INIT, 128);
		// 获取秘钥
		Object secretKey = ReflectUtil.invoke(keyGenerator, GENERATE_KEY);
		// The generator is obtained with KEY_ALGORITHM, initialised with the number 128 and asked
		// for a key, whose encoded bytes are returned.
		byte[] key = (byte[]) ReflectUtil.invoke(secretKey, GET_ENCODED);
		return key;
	}

	public static byte[] encodeMD5(byte[] data) throws Exception {
		Object md = ReflectUtil.getInstance(JAVA_SECURITY_MESSAGE_DIGEST,
				GET_INSTANCE, MD5);
		// The digest of the whole array is produced in one reflective call, so no incremental
		// updates are made.
		final byte[] r = (byte[]) ReflectUtil.invoke(md, DIGEST, new Object[] { data });
		return r;
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		// The key bytes and KEY_ALGORITHM are passed to the constructor of the class named by
		// JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC; the cipher is then obtained with CIPER_ALGORITHM.
		Object k = ReflectUtil.newInstance(JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC,key, KEY_ALGORITHM);
		Object cipher = ReflectUtil.getInstance(JAVAX_CRYPTO_CIPHER,
				GET_INSTANCE, CIPER_ALGORITHM);
		// 1 is the encrypt mode
		ReflectUtil.invoke(cipher, INIT, 1, k);
		// One final call processes the whole input, and a fresh cipher object is made for each
		// call.
		final byte[] encrypt = (byte[]) ReflectUtil.invoke(cipher, DO_FINAL,
				new Object[] { data });
		return encrypt;
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		// Mirrors encrypt step for step, differing only in the mode number 2 passed to INIT.
		Object k = ReflectUtil.newInstance(JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC,key, KEY_ALGORITHM);
		Object cipher = ReflectUtil.getInstance(JAVAX_CRYPTO_CIPHER,
				GET_INSTANCE, CIPER_ALGORITHM);
		// 2 is the decrypt mode
		ReflectUtil.invoke(cipher, INIT, 2,k);
		final byte[] decrypt = (byte[]) ReflectUtil
				.invoke(cipher, DO_FINAL, new Object[] { data });
		return decrypt;
	}

}
