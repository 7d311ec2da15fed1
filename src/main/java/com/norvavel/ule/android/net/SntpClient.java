/*
 * Performs one SNTP exchange over UDP and keeps the result as a pair: the network time in
 * milliseconds and the monotonic tick count when the reply arrived. requestTime fills both fields
 * on success. The getters return them and mean something only after a call that returned true. The
 * timestamp helpers convert between Java milliseconds since 1970 and the 64-bit NTP format counted
 * from 1900.
 */
package com.norvavel.ule.android.net;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP客户端（RFC 4330），向NTP服务器的UDP 123端口取一次时间。
 * <p>
 * getNtpTime() 为收到应答时的网络时间（毫秒），getNtpTimeReference() 为收到应答时的
 * System.nanoTime()/1000000，调用方用 getNtpTime() + System.nanoTime()/1000000 - getNtpTimeReference() 计算当前时间。
 */
public class SntpClient {
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	// 1900-01-01 到 1970-01-01 的秒数
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long mNtpTime;
	private long mNtpTimeReference;

	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
			// The first byte holds mode 3 in the low three bits and version 3 in the next three: 3
			// | 24 = 27.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			long requestTicks = System.nanoTime() / 1000000;
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			// The reply is read into the same buffer and overwrites the request; the server's
			// originate field echoes the transmit timestamp written above.
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = System.nanoTime() / 1000000;
			// Local receive time is the send time plus the elapsed monotonic ticks, so a
			// wall-clock change during the round trip doesn't distort it.
			long responseTime = requestTime + (responseTicks - requestTicks);

			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// Standard NTP offset: with originate 1000, receive 1100, transmit 1101 and response
			// 1011, the offset is (100 + 90) / 2 = 95, so mNtpTime becomes 1106.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			mNtpTime = responseTime + clockOffset;
			mNtpTimeReference = responseTicks;
		} catch (Exception e) {
			Log.w("SntpClient", "request time failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	public long getNtpTime() {
		return mNtpTime;
	}

	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	private long read32(byte[] buffer, int offset) {
		return ((long) (buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
				| ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}

	/** NTP时间戳（1900年起的秒和2^32分之一秒）转成Java毫秒 */
	private long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// A fraction of 0x80000000 is half of 2^32 and adds 500 ms.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}

	/** Java毫秒写成NTP时间戳 */
	private void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds >> 0);
		// For 500 ms the fraction is 0x80000000; the low byte is then replaced by a random value
		// rather than the fraction's bits.
		long fraction = milliseconds * 0x100000000L / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		buffer[offset++] = (byte) (Math.random() * 255.0);
	}
}
