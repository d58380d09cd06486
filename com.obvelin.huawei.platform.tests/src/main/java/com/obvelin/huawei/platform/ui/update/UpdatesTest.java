/*
 * Checks the update side of the platform: the RC4 cipher and encrypted packages, the ini readers
 * and writer, the updater launch from the Tools menu, and installing a pending encrypted update.
 * Tests that touch installed files or shared singletons save and restore them in finally blocks.
 * The updater launch is observed only through new lines in the HiUpdater log, read from the
 * directory the environment names.
 */
package com.obvelin.huawei.platform.ui.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelin.huawei.platform.ui.UITestSupport;
import com.obvelin.huawei.platform.ui.internal.EncryptZipUtil;
import com.obvelin.huawei.platform.ui.internal.IniUtils;
import com.obvelin.huawei.platform.ui.internal.OptionManager;
import com.obvelin.huawei.platform.ui.internal.RC4;
import com.obvelin.huawei.platform.ui.internal.SamplePackages;
import com.obvelin.huawei.platform.ui.internal.SampleToolSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

@SuppressWarnings("restriction")
class UpdatesTest {

	@Test
	void rc4MatchesTheKnownVectorAcrossChunksAndDecryptsAnEncryptedPackage() throws Exception {
		RC4 rc4 = new RC4("Key".getBytes(StandardCharsets.US_ASCII));
		// Two calls on one instance cover 5 + 4 bytes, so the 18 hex digits also check the cipher
		// state carried between chunks.
		String out = HexFormat.of().formatHex(rc4.rc4("Plain".getBytes(StandardCharsets.US_ASCII)))
				+ HexFormat.of().formatHex(rc4.rc4("text".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("bbf316e8d940af0ad3", out);

		File dir = SampleToolSession.tempDir();
		byte[] plain = Files.readAllBytes(SamplePackages.tool(dir, 1, false).toPath());
		File encrypted = new File(dir, "tool.upd");
		Files.write(encrypted.toPath(), SamplePackages.encrypt(plain, 987654321L));
		File decrypted = new File(dir, "tool.zip");
		assertTrue(EncryptZipUtil.isEncrypted(encrypted));
		assertTrue(EncryptZipUtil.decryptZip(encrypted, decrypted));
		assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));
		// A plain zip is not an encrypted package, so decrypting it must return false.
		assertFalse(EncryptZipUtil.decryptZip(decrypted, new File(dir, "again.zip")));
	}

	@Test
	void iniFilesAnswerMissingKeysAndMissingFiles() throws Exception {
		File dir = SampleToolSession.tempDir();
		File ini = new File(dir, "HiUpdater.ini");
		// Exercises a leading BOM, CRLF line ends, a same-named key in another section, a
		// commented-out entry and spaces around the equals sign.
		Files.writeString(ini.toPath(), "\uFEFF[Other]\r\nProduct=Other\r\n[Options]\r\n; Product=Commented\r\nProduct = Suite\r\n");
		OptionManager options = new OptionManager(ini);
		options.readFile();
		assertEquals("Suite", options.getOption("Options", "Product"));
		assertNull(options.getOption("Options", "Version"));
		assertNull(options.getOption("Missing", "Product"));
		// A missing file must not throw on readFile, and every lookup then answers null.
		options = new OptionManager(new File(dir, "missing.ini"));
		options.readFile();
		assertNull(options.getOption("Options", "Product"));

		File config = new File(dir, "config.ini");
		Files.writeString(config.toPath(), "osgi.nl.user=x\nosgi.nl=en_US\n");
		// Changing osgi.nl must not touch osgi.nl.user, which shares its prefix.
		IniUtils.setIniConfiguration(config, "osgi.nl", "zh_CN");
		assertEquals("zh_CN", IniUtils.getIniConfiguration(config, "osgi.nl"));
		assertEquals("x", IniUtils.getIniConfiguration(config, "osgi.nl.user"));
		// IniUtils answers an empty string, not null, for a missing key or a missing file.
		assertEquals("", IniUtils.getIniConfiguration(config, "osgi.os"));
		assertEquals("", IniUtils.getIniConfiguration(new File(dir, "missing.ini"), "osgi.nl"));
	}

	private static List<String> updaterLog() throws Exception {
		File log = new File(System.getenv("HIUPDATER_LOG_DIR"), "HiUpdater.log");
		// An absent log counts as empty, so its size can be taken before the updater has ever run.
		return log.exists() ? Files.readAllLines(log.toPath()) : List.of();
	}

	@Test
	void updateActionStartsTheUpdaterWithProductLanguageAndToolsAndNothingWithoutTheIni() throws Exception {
		File config = IniUtils.getConfigFile();
		// Config and ini are saved as bytes and written back in finally, since the test changes
		// the language and deletes the ini.
		byte[] savedConfig = Files.readAllBytes(config.toPath());
		File ini = new File(SampleToolSession.installDir(), "HiUpdater.ini");
		byte[] savedIni = Files.readAllBytes(ini.toPath());
		SampleToolSession.install(1);
		try {
			IniUtils.setIniConfiguration(config, "osgi.nl", "en_US");
			int before = updaterLog().size();
			IMenuManager tools = ((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getMenuBarManager()
					.findMenuUsingPath("tools");
			((ActionContributionItem) tools.find("com.obvelin.huawei.updateHitool")).getAction().run();
			// The updater writes its log on its own, so the test waits up to 10 seconds; read
			// errors count as not yet written.
			UITestSupport.waitUntil(() -> {
				try {
					return updaterLog().size() > before;
				} catch (Exception e) {
					return false;
				}
			}, 10000);
			String line = updaterLog().get(before);
			// The launch line must carry the en language, the ChipToolSuite product, and the
			// sample tool as name:version.
			assertTrue(line.matches(".* en \\S+ ChipToolSuite \\S.*:\\S+ Sample Tool:1\\.0\\.0"), line);

			Files.writeString(ini.toPath(), "[Options]\nVersion=1\n");
			// Both calls return false: once with an ini lacking a Product entry, once with no ini
			// at all.
			assertFalse(HiUpdateAgent.INSTANCE.runHiUpdate(false));
			assertTrue(ini.delete());
			assertFalse(HiUpdateAgent.INSTANCE.runHiUpdate(false));
			UITestSupport.spin(500);
			// After half a second, the log still has only the first launch's line, so neither
			// refused call started the updater.
			assertEquals(before + 1, updaterLog().size());
		} finally {
			Files.write(config.toPath(), savedConfig);
			Files.write(ini.toPath(), savedIni);
			SampleToolSession.uninstall();
		}
	}

	@Test
	void pendingEncryptedUpdateReplacesTheInstalledTool() throws Exception {
		File updates = new File(SampleToolSession.installDir(), "updates");
		SampleToolSession.install(1);
		try {
			updates.mkdirs();
			// Places an encrypted version 2.0.0 package of the sample tool in the updates folder.
			File upd = SamplePackages.tool(updates, 2, true);
			UpdateFileChecker.INSTANCE.run();
			// The checker consumes the encrypted file and registers exactly one update for the
			// installer.
			assertFalse(upd.exists());
			assertEquals(1, UpdateFileChecker.INSTANCE.getUpdateFileList().size());
			UpdateFileInstaller.INSTANCE.run();
			assertEquals("2.0.0", SampleToolSession.installed().getVersion().toString());
			assertEquals(0, updates.list().length);
		} finally {
			// The checker is a singleton, so its list is cleared to keep this update from reaching
			// other tests.
			UpdateFileChecker.INSTANCE.getUpdateFileList().clear();
			EncryptZipUtil.cleanFolder(updates);
			updates.delete();
			SampleToolSession.uninstall();
		}
	}
}
