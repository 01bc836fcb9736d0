/*
 * Binds a UDP socket on port 5600 on the first start and reads datagrams on a background thread
 * until the socket closes. Each packet is decoded as UTF-8, trimmed, split at the first '=' and
 * routed to the matching method of a single static listener. Whoever set the listener last gets
 * every notice, on the receiving thread rather than the UI thread. onDestroy closes the socket,
 * which ends the loop.
 */
package com.fenviMex.dvr.ui.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.m4m.controls.Logger;

/**
 * Receives the recorder's notices over UDP and hands each to the listener on its own thread:
 * "capture_pic=<path>", "capture_video=<path>", "lock_video=<path>,<1|0>" and "exit".
 */
public class UdpService extends Service {

	public static final int PORT = 5600;

	public static boolean isRunning;

	private static UdpListener listener;

	private DatagramSocket socket;

	public interface UdpListener {
		void onCapturePic(String path);

		void onCaptureVideo(String path);

		void onLockVideoResult(String path, boolean success);

		void onExitRequested();
	}

	public static void setRunning(boolean running) {
		isRunning = running;
	}

	public static void setListener(UdpListener udpListener) {
		listener = udpListener;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (socket == null) {
			try {
				// The socket is created unbound so reuse can be set before bind. If bind fails,
				// socket is left null, so a later start tries again.
				socket = new DatagramSocket(null);
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(PORT));
			} catch (IOException e) {
				Logger.error("udp bind failed: " + e);
				socket = null;
				return START_NOT_STICKY;
			}
			isRunning = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					receive(socket);
				}
			}, "UdpService").start();
		}
		return START_STICKY;
	}

	private void receive(DatagramSocket udpSocket) {
		byte[] buffer = new byte[1024];
		while (!udpSocket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udpSocket.receive(packet);
			} catch (IOException e) {
				break;
			}
			// Only the received length of the shared 1024-byte buffer is decoded, so a longer
			// datagram is cut to 1024 bytes.
			dispatch(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
		}
	}

	private static void dispatch(String notice) {
		Logger.debug("udp notice: " + notice);
		UdpListener target = listener;
		if (target == null) {
			return;
		}
		int split = notice.indexOf('=');
		String key = split < 0 ? notice : notice.substring(0, split);
		String value = split < 0 ? "" : notice.substring(split + 1);
		if ("capture_pic".equals(key)) {
			target.onCapturePic(value);
		} else if ("capture_video".equals(key)) {
			target.onCaptureVideo(value);
		} else if ("lock_video".equals(key)) {
			// The flag follows the last comma. "lock_video=/a,b.MP4,1" gives path "/a,b.MP4" and
			// true; a value with no comma is passed whole with false.
			int comma = value.lastIndexOf(',');
			target.onLockVideoResult(comma < 0 ? value : value.substring(0, comma),
					comma >= 0 && "1".equals(value.substring(comma + 1)));
		} else if ("exit".equals(key)) {
			target.onExitRequested();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (socket != null) {
			socket.close();
			socket = null;
		}
		isRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
