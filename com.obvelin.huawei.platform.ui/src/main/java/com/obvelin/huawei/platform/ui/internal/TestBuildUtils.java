/*
 * Decides whether a property map marks a signed test build by rebuilding a canonical text from its
 * entries and checking a detached signature over that text with an embedded key. isTestBuild
 * copies and filters the map, requires both a signature entry and a flag entry equal to TRUE, then
 * serializes the copy through toString and hands the bytes, key and signature to verify. verify
 * does every cryptographic step by reflection through ReflectUtil, using the class and method
 * names held in the decoded constants, and turns any failure into false.
 */
package com.obvelin.huawei.platform.ui.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.ui.WorkbenchEncoding;

@SuppressWarnings("restriction")
public class TestBuildUtils {

	// -------------------------------------------------------------------------

	private static String LINE_SEP = StringConstants.decode("3338");
	/**
	 * Separators and keys are produced by StringConstants.decode when the class loads; toString
	 * and isTestBuild work with these decoded values, so changing one changes the text that must
	 * match the signature.
	 */
	private static String SPACE_SEP = StringConstants.decode("605449");
	private static String TEST_BUILD = StringConstants.decode("549665952489735581166692");
	private static String TRUE = StringConstants.decode("1953658213");

	/**
	 * Names handed to ReflectUtil in verify; a value that does not resolve makes the reflective
	 * call throw, which verify reports as false.
	 */
	private static String KEY_ALGORITHM = StringConstants.decode("4477761");
	private static String SIGNATURE_ALGORITHM = StringConstants.decode("100682056017579205850321729");
	private static String SIG = StringConstants.decode("7563623");
	private static String ORG_ECLIPSE_EQUINOX_P2 = StringConstants.decode("10674491078084225838530363895422676461838320513026372142");
	private static String JAVA_SECURITY_KEY_FACTORY = StringConstants.decode("2608447482597353261333165008531386025052865138478231286393");
	private static String UPDATE = StringConstants.decode("129125580895333");
	private static String JAVA_SECURITY_SIGNATURE = StringConstants.decode("10189247978895911177082675814575726808219914844178313829");
	private static String GET_INSTANCE = StringConstants.decode("124998463548682745364243301");
	private static String INIT_VERIFY = StringConstants.decode("497885221342885790180985");
	private static String GENERATE_PUBLIC = StringConstants.decode("2097124399582798381219256713636195");
	private static String JAVA_SECURITY_SPEC_X509_ENCODED_KEY_SPEC = StringConstants.decode("52905600271653581246875512122309518518511744853134121544190262448053293812687565497591139");
	private static String VERIFY = StringConstants.decode("130178083284601");

	// -------------------------------------------------------------------------

	public static boolean isTestBuild(Map<String, String> originalMap) {
		// A null map is never a test build.
		if (originalMap == null) {
			return false;
		}
		// Entries whose key starts with ORG_ECLIPSE_EQUINOX_P2 are left out of the copy, so they
		// take no part in the signed text; originalMap itself is only read.
		Map<String, String> props = new HashMap<String, String>();
		Set<String> keySet = originalMap.keySet();
		if (keySet != null && keySet.size() > 0) {
			for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
				String key = iterator.next();
				if (!key.startsWith(ORG_ECLIPSE_EQUINOX_P2)) {
					props.put(key, originalMap.get(key));
				}

			}
		}
		if (props.size() == 0) {
			return false;
		}
		// Both the signature and the flag must be present; the flag check ignores case, and a
		// missing flag yields false because equalsIgnoreCase(null) is false.
		String sig = props.get(SIG);
		if (sig == null) {
			return false;
		}
		if (!TRUE.equalsIgnoreCase(props.get(TEST_BUILD))) {
			return false;
		}
		// The signature key stays in the signed text with an empty value. With keys b and a plus
		// the signature key, the text lists all three keys in sorted order, and the signature key
		// has nothing after SPACE_SEP.
		props.put(SIG, "");// to verify.
		try {
			// Base64 text of the public key; it is decoded only when passed to verify.
			String pk = "MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAK0FLREZx6nvY5LPBD7tismbO2rIeIWvCzPo9miqKAYpbmjOFhGksQbox1sS6pI2sNCaxBWHo3/OXueV+o9yYiazgzHiBQMGPP7QJ6KK3oH/g9+bsZRxEybu5kj8nQRVwxiaeklLOPrAkdBcBwCR9+EK6i93d0hPtPXWKul2he3n";
			String propsString = toString(props);
			// The text is encoded with the workbench default encoding, so the signed bytes must
			// have used the same encoding; a decode failure lands in the catch and gives false.
			return verify(propsString.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()), Base64.decode(pk), Base64.decode(sig));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			props.put(SIG, sig);
		}
		return false;
	}

	/**
	 * Builds a public key from the key bytes through the factory and spec classes named by the
	 * constants, initializes a signature object with that key, feeds it the data and returns its
	 * verdict. Any exception, including a failed lookup or a malformed key or signature, yields
	 * false instead of propagating.
	 */
	public static boolean verify(byte[] data, byte[] key, byte[] sign) {

		try {
			Object keyFactory = ReflectUtil.getInstance(JAVA_SECURITY_KEY_FACTORY, GET_INSTANCE, KEY_ALGORITHM);
			Object keySpec = ReflectUtil.newInstance(JAVA_SECURITY_SPEC_X509_ENCODED_KEY_SPEC, new Object[] { key });
			Object publicKey = ReflectUtil.invoke(keyFactory, GENERATE_PUBLIC, keySpec);
			Object signature = ReflectUtil.getInstance(JAVA_SECURITY_SIGNATURE, GET_INSTANCE, SIGNATURE_ALGORITHM);
			ReflectUtil.invoke(signature, INIT_VERIFY, publicKey);
			ReflectUtil.invoke(signature, UPDATE, new Object[] { data });
			// The reflective result is unboxed; a null or non-Boolean result throws and is
			// reported as false.
			return (Boolean) ReflectUtil.invoke(signature, VERIFY, new Object[] { sign });
		} catch (Exception e) {
			return false;
		} 
	}

	/**
	 * A TreeSet sorts the keys in natural String order, so the output does not depend on HashMap
	 * iteration order, which the signature check needs. Each entry becomes key, SPACE_SEP, value
	 * and LINE_SEP; a null value is appended as the text "null".
	 */
	private static String toString(Map<String, String> props) {
		Set<String> keys = new TreeSet<String>();
		keys.addAll(props.keySet());
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			String v = props.get(k);
			sb.append(k).append(SPACE_SEP).append(v).append(LINE_SEP);
		}
		return sb.toString();
	}
}
