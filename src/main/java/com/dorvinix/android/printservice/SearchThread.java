/*
 * Finds printers on the local network over UDP. The code binds to port 3040 on the given local
 * address and broadcasts a 4-byte request once at start. A timer then repeats the request every 5
 * seconds while the service is not printing. Each reply is parsed. A printer already in the
 * manager is posted with its stored info. An unknown printer is probed for its type, and it is
 * posted as a new dynamic entry only if that type has predefined capabilities. Posted messages go
 * to the callback on the given looper's thread.
 */
package com.dorvinix.android.printservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorvinix.Utility;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * search for dorvinix printers, perform check & reply
 * 
 */
class SearchThread extends Thread {
	private static final String TAG = SearchThread.class.getSimpleName();

	/**
	 * constants
	 * 
	 */
	public enum MSG_TYPE {
		/**
		 * a printer was found
		 */
		MSG_PRINTINFO,

		MSG_PRINTINFO2
	}

	private final Handler mHandler; // for post the result
	// Both volatile: requireExit on another thread either sees the socket or is seen by run().
	private volatile DatagramSocket mBroadcastSocket;
	private volatile boolean mExit;
	private final InetAddress mInetAddr; // local address to bind

	/**
	 * 
	 * @param looper
	 * @param cb
	 * @param inetAddr
	 *            - local address to bind
	 */
	public SearchThread(Looper looper, Handler.Callback cb,
			InetAddress inetAddr) {
		mHandler = new Handler(looper, cb);
		mInetAddr = inetAddr;
	}

	private void sendReq() {
		// Send search request
		byte[] reqData = { 0x00, 0x00, 0x00, 0x00 };
		// 生成2byte的随机数作为校验码
		int r = (int) (Math.random() * 65536);
		reqData[2] = (byte) ((r >> 8) & 0x000000FF);
		reqData[3] = (byte) ((r) & 0x000000FF);
		DatagramPacket req;
		try {
			req = new DatagramPacket(reqData, reqData.length,
					InetAddress.getByName(System.getProperty("printservice.search.address", "255.255.255.255")), 3040);
			mBroadcastSocket.send(req);
		} catch (Exception e) {
			Log.w(TAG, "can not broadcast: " + e.getMessage());
		}
	}

	@Override
	public void run() {
		byte[] buf = new byte[1500];
		try {
			// Open UDP socket to specific port 3040
			mBroadcastSocket = new DatagramSocket(3040, mInetAddr);
			if (mExit) mBroadcastSocket.close(); // exit was asked for before the socket was set
			mBroadcastSocket.setBroadcast(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendReq();

		Timer timer = new Timer();
		// The initial delay is 0, so a second request follows right after the one sent above.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (!JmPrintService.getCurrent().mIsPrinting)
					sendReq();
			}
		}, 0, 5000);

		DatagramPacket pack = new DatagramPacket(buf, buf.length);
		// The loop ends only when receive throws, for example after requireExit closes the socket,
		// and then the timer is cancelled.
		while (mBroadcastSocket != null && pack != null) {
			try {
				mBroadcastSocket.receive(pack);
			} catch (IOException e) {
				Log.w(TAG, e.toString());
				break;
			}
			InetAddress iaddr = pack.getAddress();
			Log.v(TAG, "receive " + pack.getLength() + " bytes from "
					+ iaddr.getHostAddress());
			// Only the bytes actually received are copied, so the parser sees the exact datagram
			// length rather than the full 1500-byte buffer.
			NetfinderPrinterInfo pi = NetfinderPrinterInfo.parse(Arrays
					.copyOfRange(buf, pack.getOffset(),
							pack.getOffset() + pack.getLength()));
			if (pi == null) {
				Log.v(TAG, "it's not a valid package");
				continue;
			}
			BasicPrinterInfo bpi = pi.convert();
			if (JmPrintService.getCurrent().mPrintMgr.has(bpi.mTagName)) {

				// The message's what is the ordinal of MSG_PRINTINFO, and its obj is the stored
				// RuntimePrinterInfo.
				Message msg = mHandler.obtainMessage(
						MSG_TYPE.MSG_PRINTINFO.ordinal(), JmPrintService
								.getCurrent().mPrintMgr.getInfo(bpi.mTagName));
				mHandler.sendMessage(msg);
			} else {
				CheckThread thr = new CheckThread(mHandler, bpi);
				// run() is called directly, so the type probe runs on this thread and receiving
				// pauses until it returns.
				thr.run();
			}
		}
		timer.cancel();
	}

	/**
	 * closes the socket so that run() stops receiving
	 */
	public void requireExit() {
		mExit = true;
		if (mBroadcastSocket != null) {
			Log.v(TAG, "close socket");
			mBroadcastSocket.close();
		}
	}

	static class CheckThread extends Thread {
		private final BasicPrinterInfo mInfo;
		private final Handler mHandler;

		/**
		 * 
		 * @param handler
		 * @param info
		 *            - printer info
		 */
		public CheckThread(Handler handler, BasicPrinterInfo info) {
			mInfo = info;
			mHandler = handler;
		}

		@Override
		public void run() {
			int type = Utility.getPrinterType(mInfo.mAddr, mInfo.mPort);
			JmPrintService svc = JmPrintService.getCurrent();
			// If a type has no predefined capabilities, nothing is posted, and the printer is
			// ignored until a later reply triggers another probe.
			if (svc.mPredefinedCapInfo != null &&
					svc.mPredefinedCapInfo.containsKey(type)) {
				Message msg = mHandler
						.obtainMessage(MSG_TYPE.MSG_PRINTINFO.ordinal(),
								new RuntimePrinterInfo(mInfo, type, true)); // dynamic
																			// added
				mHandler.sendMessage(msg);
			}
		}
	}
}
