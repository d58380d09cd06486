/*
 * Both logging methods send the message to the given plug-in's Eclipse log and then pass it to
 * append. append splits off the tool name at the first " : ", stamps the local time, and writes
 * one escaped, tab-separated line to operation.log in the core bundle's state location. readLogs
 * reads that file back into HiLog entries. LOCK is static, so appends from every HiLogger and
 * reads by readLogs never touch the file at the same time.
 */
package com.obvelin.huawei.platform.core.log;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes the operation log. Messages read "<tool name> : <action text>". Each entry is appended as
 * one tab-separated line to a file in the core bundle's state location, and also goes to the
 * Eclipse error log of the given plug-in.
 */
public class HiLogger {
	/**
	 * Only the first occurrence counts as the split, so later " : " sequences stay inside the
	 * action text.
	 */
	private static final String SEP = " : "; //$NON-NLS-1$
	/**
	 * Static because readLogs is static and must wait for appends made through any instance.
	 */
	private static final Object LOCK = new Object();

	private Plugin plugin;

	public HiLogger(Plugin plugin) {
		this.plugin = plugin;
	}

	public void logInfo(String message) {
		plugin.getLog().log(Status.info(message));
		append(message);
	}

	public void logError(String message, Throwable e) {
		// A null message with a throwable falls back to e.toString(), so the file line still has
		// text. If both are null, append writes the word "null" via String.valueOf.
		if (message == null && e != null) {
			message = e.toString();
		}
		plugin.getLog().log(Status.error(message, e));
		append(message);
	}

	/**
	 * Reads every entry of the log, newest first; an empty list when nothing was logged.
	 */
	public static List<HiLog> readLogs() {
		List<HiLog> logs = new ArrayList<HiLog>();
		synchronized (LOCK) {
			File file = getLogFile();
			if (!file.isFile()) {
				return logs;
			}
			try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
					BufferedReader in = new BufferedReader(r)) {
				String line;
				while ((line = in.readLine()) != null) {
					// The -1 limit keeps trailing empty fields, so "tool\tdate\t" still yields
					// three fields with an empty message. escape removes tabs from the fields, so
					// written lines split into exactly three fields. Lines with any other count
					// are skipped.
					String[] f = line.split("\t", -1); //$NON-NLS-1$
					if (f.length == 3) {
						logs.add(new HiLog(unescape(f[0]), unescape(f[1]), unescape(f[2])));
					}
				}
			} catch (IOException e) {
				PlatformCoreActivator.log(e);
			}
		}
		// The file is written oldest first, so reversing it puts the newest entry at index 0.
		Collections.reverse(logs);
		return logs;
	}

	private void append(String message) {
		String text = String.valueOf(message);
		String tool = ""; //$NON-NLS-1$
		// For "Build : started" the tool is "Build" and the text is "started". Without the
		// separator, the tool stays empty and the whole message is kept.
		int i = text.indexOf(SEP);
		if (i >= 0) {
			tool = text.substring(0, i);
			text = text.substring(i + SEP.length());
		}
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); //$NON-NLS-1$
		String line = escape(tool) + '\t' + escape(date) + '\t' + escape(text) + '\n';
		synchronized (LOCK) {
			// The true flag opens the file in append mode, so earlier entries are kept.
			try (OutputStream out = new FileOutputStream(getLogFile(), true)) {
				out.write(line.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				plugin.getLog().log(Status.error(e.getMessage(), e));
			}
		}
	}

	private static File getLogFile() {
		return PlatformCoreActivator.getDefault().getStateLocation().append("operation.log").toFile(); //$NON-NLS-1$
	}

	private static String escape(String s) {
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. For example, a tab becomes the two characters \t.
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"); //$NON-NLS-1$
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A lone backslash at the end is kept as is. The sequence "\\" decodes to one
			// backslash because any letter other than t, n or r is copied unchanged.
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
