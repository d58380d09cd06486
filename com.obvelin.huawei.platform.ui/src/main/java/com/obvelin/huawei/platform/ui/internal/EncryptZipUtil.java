/*
 * Recognises and decodes files that start with a fixed five-byte marker. The marker is followed by
 * an eight-byte big-endian number. Its decimal text, encoded in the workbench default charset,
 * keys an RC4 object whose rc4 method turns the rest of the file, chunk by chunk, into the target
 * file. isEncrypted performs only the marker check. cleanFolder recursively deletes the files
 * under a path.
 */
package com.obvelin.huawei.platform.ui.internal;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.ui.WorkbenchEncoding;

/**
 * Encrypted zip utility
 */
public class EncryptZipUtil {

	/**
	 * Each encrypted file must begin with exactly these bytes; decryptZip and isEncrypted compare
	 * them byte by byte.
	 */
	static byte[] magicFlag = new byte[] { 0x71, 0x54, 0x39, 0x66, 0x00 };

	public static boolean decryptZip(File zipFile, File unzip) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(zipFile);
			byte[] buf = new byte[magicFlag.length];
			// A single read must return all marker bytes; a shorter file or short read counts as
			// not encrypted.
			int len = in.read(buf);
			if (len != buf.length) {
				return false;
			}
			for (int i = 0; i < len; i++) {
				if (buf[i] != magicFlag[i]) {
					return false;
				}
			}
			buf = new byte[8];
			len = in.read(buf);
			if (len != buf.length) {
				return false;
			}
			// The eight bytes are combined big-endian, e.g. 00 00 00 00 00 00 01 02 gives 258, and
			// the cipher key is then the text "258" in the workbench encoding.
			long key = EncryptZipUtil.toLong(buf);
			byte[] fileBuf = new byte[4096];
			RC4 cipher = new RC4(String.valueOf(key).getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			out = new BufferedOutputStream(new FileOutputStream(unzip));
			// Payload length is the file size minus the 5 marker bytes and 8 number bytes, e.g. a
			// 1037-byte file leaves 1024 bytes to decode.
			long size = zipFile.length() - magicFlag.length - 8;
			while (size > 0) {
				int read = in.read(fileBuf);
				size -= read;
				// A short read trims the buffer to the bytes actually read, so no stale bytes from
				// an earlier chunk are passed to the cipher.
				if (read < fileBuf.length) {
					fileBuf = EncryptZipUtil.shrinkByteArray(fileBuf, read);
				}
				byte[] decrypted = cipher.rc4(fileBuf);
				out.write(decrypted);
			}
		} catch (IOException e) {
			// Any I/O error reports false, and the target file may already be partly written.
			return false;
		} finally {
			close(in);
			close(out);
		}
		return true;
	}

	/**
	 * Close errors are swallowed so that decryptZip's finally block always reaches the second
	 * close.
	 */
	public static void close(Closeable in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Inverse of toLong: writes the value big-endian, e.g. 258 becomes 00 00 00 00 00 00 01 02.
	 */
	static byte[] toBytes(long value) {
		byte[] buf = new byte[8];
		for (int i = (buf.length - 1); i >= 0; i--) {
			buf[i] = (byte) (value & 0xff);
			value = (value >> 8);
		}
		return buf;
	}

	private static long toLong(byte[] buf) {
		long val = 0;
		for (int i = 0; i < buf.length; i++) {
			val = (val << 8);
			// Masking with 0xff stops sign extension, e.g. byte -1 contributes 255 rather than
			// setting every high bit.
			val |= buf[i] & 0xff;
		}
		return val;
	}

	private static byte[] shrinkByteArray(byte[] fileBuf, int size) {
		byte[] result = new byte[size];
		System.arraycopy(fileBuf, 0, result, 0, Math.min(fileBuf.length, size));
		return result;
	}

	public static boolean isEncrypted(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[magicFlag.length];
			int len = in.read(buf);
			if (len != buf.length) {
				return false;
			}
			for (int i = 0; i < len; i++) {
				if (buf[i] != magicFlag[i]) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			close(in);
		}
		return true;
	}

	public static void cleanFolder(File file) {
		if (!file.exists()) {
			return;
		}
		// Directories are walked recursively but only plain files are deleted, so the folder tree
		// itself remains; failed deletions are ignored.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null)
				return;
			for (int i = 0; i < files.length; i++) {
				cleanFolder(files[i]);
			}
			return;
		} else if (!file.delete()) {
			return;
		}
	}
}
