package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.ui.Messages;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.Preferences;

/**
 * The licence of a tool, read from its properties (build.id, license.type, license.trialDays):
 * unlimited tools, the trial counted from the first install, and register codes, which are checked
 * against this machine and the tool's build.id. A code is stored only when it is valid.
 */
public class RegisterUtils {
	private static final String BUILD_ID = "build.id"; //$NON-NLS-1$
	private static final String CODE = ".code"; //$NON-NLS-1$
	private static final String DATE = ".date"; //$NON-NLS-1$
	private static final long DAY = 24L * 60 * 60 * 1000;

	public static boolean isUnlimited(Map<String, String> props) {
		return props != null && "unlimited".equalsIgnoreCase(props.get("license.type")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String getUsageLimit(Map<String, String> props) {
		return NLS.bind(Messages.RegisterUtils_0, String.valueOf(getTrialDays(props)));
	}

	/**
	 * Trial days left: the trial days less the whole days since the tool was first installed (by
	 * the NTP-corrected clock), never below 0.
	 */
	public static int getRemainingTrialPeriod(ToolDescriptor tool) {
		return getRemainingTrialPeriod(tool.getProperties());
	}

	/**
	 * Null while the tool may be enabled, else the text that says why it may not.
	 */
	public static String getExpireWarning(Map<String, String> props) {
		if (TestBuildUtils.isTestBuild(props) || isUnlimited(props)) {
			return null;
		}
		if (getRegisterDate(props) != null) {
			return isValidRegisterCode(props, getRegisterCode(props)) ? null : Messages.RegisterUtils_2;
		}
		return getRemainingTrialPeriod(props) > 0 ? null : Messages.RegisterUtils_1;
	}

	public static Date getRegisterDate(Map<String, String> props) {
		long date = registerNode().getLong(id(props) + DATE, 0);
		return date == 0 ? null : new Date(date);
	}

	public static String getRegisterCode(Map<String, String> props) {
		return registerNode().get(id(props) + CODE, null);
	}

	public static String getRegisterCode(ToolDescriptor tool) {
		return getRegisterCode(tool.getProperties());
	}

	/**
	 * A code is the hex form of the tool's build.id encrypted with a key made from this machine's
	 * name and the build.id. Any failure makes it invalid.
	 */
	public static boolean isValidRegisterCode(Map<String, String> props, String code) {
		try {
			String buildId = props.get(BUILD_ID);
			String machine = InetAddress.getLocalHost().getHostName();
			byte[] key = Encrypter.encodeMD5((machine + buildId).getBytes(StandardCharsets.UTF_8));
			byte[] plain = Encrypter.decrypt(HexFormat.of().parseHex(code), key);
			return buildId != null && buildId.equals(new String(plain, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidRegisterCode(ToolDescriptor tool, String code) {
		return isValidRegisterCode(tool.getProperties(), code);
	}

	/**
	 * Stores the code and the date of registration, only when the code is valid.
	 */
	public static boolean registerCode(Map<String, String> props, String code) {
		if (!isValidRegisterCode(props, code)) {
			return false;
		}
		Preferences node = registerNode();
		node.put(id(props) + CODE, code);
		node.putLong(id(props) + DATE, NTP.currentTimeMillis());
		PlatformStateControlUtils.flush(node);
		return true;
	}

	public static void clearLicense(ToolDescriptor tool) {
		Preferences node = registerNode();
		node.remove(id(tool.getProperties()) + CODE);
		node.remove(id(tool.getProperties()) + DATE);
		PlatformStateControlUtils.flush(node);
	}

	private static int getRemainingTrialPeriod(Map<String, String> props) {
		long now = NTP.currentTimeMillis();
		long installed = PlatformCoreActivator.getDefault()
				.getPreferenceNode(PlatformCoreActivator.PLUGIN_ID, "install").getLong(id(props), now); //$NON-NLS-1$
		long days = Math.max(0, (now - installed) / DAY);
		return (int) Math.max(0, getTrialDays(props) - days);
	}

	private static int getTrialDays(Map<String, String> props) {
		try {
			return Integer.parseInt(props.get("license.trialDays").trim()); //$NON-NLS-1$
		} catch (Exception e) {
			return 0;
		}
	}

	private static String id(Map<String, String> props) {
		return String.valueOf(props.get(BUILD_ID));
	}

	private static Preferences registerNode() {
		return PlatformCoreActivator.getDefault().getPreferenceNode(PlatformCoreActivator.PLUGIN_ID, "register"); //$NON-NLS-1$
	}
}
