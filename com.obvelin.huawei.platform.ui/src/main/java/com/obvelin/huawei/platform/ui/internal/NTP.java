package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.internal.ToolManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Reads the time of an NTP server over SNTP and keeps its offset to the local clock. The server is
 * the product setting platform.ntp.server (host or host:port, port 123 by default; config.ini
 * properties reach the System properties). With no server set, or no answer, the local clock is
 * used.
 */
public class NTP {
	public static final String SERVER_PROPERTY = "platform.ntp.server"; //$NON-NLS-1$
	private static final long SECONDS_1900_TO_1970 = 2208988800L;
	private static final int TIMEOUT = 2000;

	private static volatile long offset;

	public static void init() {
		offset = 0;
		ToolManager.installClock = NTP::currentTimeMillis;
		String server = System.getProperty(SERVER_PROPERTY, "").trim(); //$NON-NLS-1$
		if (server.length() == 0) {
			return;
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			int port = 123;
			int colon = server.lastIndexOf(':');
			if (colon > 0 && server.indexOf(':') == colon) {
				port = Integer.parseInt(server.substring(colon + 1));
				server = server.substring(0, colon);
			}
			socket.setSoTimeout(TIMEOUT);
			byte[] buf = new byte[48];
			buf[0] = 0x1B; // version 3, mode 3 (client)
			long t1 = System.currentTimeMillis();
			writeTimestamp(buf, 40, t1);
			socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(server), port));
			DatagramPacket reply = new DatagramPacket(new byte[48], 48);
			socket.receive(reply);
			long t4 = System.currentTimeMillis();
			byte[] r = reply.getData();
			if (reply.getLength() < 48 || (r[0] & 0x7) != 4) {
				return;
			}
			// offset = ((receive - originate) + (transmit - arrival)) / 2
			offset = ((readTimestamp(r, 32) - t1) + (readTimestamp(r, 40) - t4)) / 2;
		} catch (Exception e) {
			offset = 0;
		}
	}

	/**
	 * The current time in milliseconds, corrected by the offset NTP.init found.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis() + offset;
	}

	private static long readTimestamp(byte[] b, int pos) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (b[pos + i] & 0xff);
			fraction = (fraction << 8) | (b[pos + 4 + i] & 0xff);
		}
		return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
	}

	private static void writeTimestamp(byte[] b, int pos, long millis) {
		long seconds = millis / 1000 + SECONDS_1900_TO_1970;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--) {
			b[pos + i] = (byte) seconds;
			b[pos + 4 + i] = (byte) fraction;
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}
