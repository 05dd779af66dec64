/*
 * Discovery session that finds printers on the local networks and re-checks saved ones, then
 * reports them to the print framework. Starting discovery launches one SearchThread per
 * non-loopback local address. It also runs a CheckThread on a four-thread pool for each printer
 * that PrinterManager loads from its file. All of these report back through messages to
 * handleMessage on the starting thread's looper. Found printers are registered with the service's
 * PrinterManager, which supplies the PrinterInfo objects passed to addPrinters. Stopping discovery
 * asks each search thread to exit and waits for it.
 */
package com.dorvinix.android.printservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterDiscovery extends PrinterDiscoverySession implements Handler.Callback {

	private List<SearchThread> mSearchThreads = new ArrayList<SearchThread>();
	private static final String TAG = PrinterDiscovery.class.getSimpleName();
    ExecutorService mThreadPool;
	public PrinterDiscovery(JmPrintService theService) {
		super();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == SearchThread.MSG_TYPE.MSG_PRINTINFO.ordinal()) {
			Log.v(TAG, "get a message with printer information");
			JmPrintService svc = JmPrintService.getCurrent();
			if (svc.mPredefinedCapInfo != null) {
				RuntimePrinterInfo pi = null; 
				if (msg.obj instanceof RuntimePrinterInfo) pi = (RuntimePrinterInfo) msg.obj;
				else if (msg.obj instanceof BasicPrinterInfo) {
					pi = new RuntimePrinterInfo((BasicPrinterInfo) msg.obj, 0, true);
				}
				if (pi != null) {
					List<PrinterInfo> printers = new ArrayList<PrinterInfo>();  
					printers.add (svc.mPrintMgr.add(pi));
					addPrinters(printers);
				}
			}
		} else if (msg.what == SearchThread.MSG_TYPE.MSG_PRINTINFO2.ordinal()) {
			List<PrinterInfo> printers = new ArrayList<PrinterInfo>();  
			if (msg.obj instanceof PrinterInfo) { 
				printers.add((PrinterInfo)msg.obj);
			} else if (msg.obj instanceof RuntimePrinterInfo) {
				printers.add(((RuntimePrinterInfo)msg.obj).getSysPrinterInfo());
			}
			addPrinters(printers);
		}
		
		return true;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		removeAllPrinters();
	}

	@Override
	public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
		Log.d(TAG, "onStartPrinterDiscovery");
		
		SearchThread searchThread;
		JmPrintService svc = JmPrintService.getCurrent();
		
		Log.v(TAG, svc.getFilesDir().getPath());
		Log.v(TAG, svc.getCacheDir().getPath());
		Log.v(TAG, String.valueOf(svc.getExternalFilesDir(null)));
		
		for (InetAddress ia: getLocalAddresses()) {
			searchThread = new SearchThread(Looper.myLooper(), this, ia);
			searchThread.start();
			
			mSearchThreads.add(searchThread);
		}
		
        // A new pool is created on each start; onStopPrinterDiscovery interrupts its tasks and
        // drops it.
        mThreadPool = Executors.newFixedThreadPool(4);

        List<BasicPrinterInfo> pis = JmPrintService.getCurrent().mPrintMgr.loadFromFile();
		if (pis != null) {
			for (BasicPrinterInfo pi: pis) {
				mThreadPool.execute(new SearchThread.CheckThread(new Handler(Looper.myLooper(), this), pi));
			}
		}
	}

	@Override
	public void onStopPrinterDiscovery() {
		Log.d(TAG, "onStopPrinterDiscovery");
		// join blocks the caller until each search thread has left its loop after requireExit.
		for (SearchThread td: mSearchThreads) {
			td.requireExit();
			try {
				td.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        mThreadPool.shutdownNow();
        mThreadPool = null;
	}

	@Override
	public void onStartPrinterStateTracking(PrinterId printerId) {
		Log.d(TAG, "onStartPrinterStateTracking => " + printerId.getLocalId());
	}

	@Override
	public void onStopPrinterStateTracking(PrinterId printerId) {
		Log.d(TAG, "onStopPrinterStateTracking => " + printerId.getLocalId());
	}

	@Override
	public void onValidatePrinters(List<PrinterId> updatePrinters) {
		Log.d(TAG, "onValidatePrinters");
		List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
		for (PrinterId pid: updatePrinters) {
			PrinterInfo p = JmPrintService.getCurrent().mPrintMgr.getSysPrinterInfo(pid);
			if (p != null) {
				Log.v(TAG, pid.getLocalId() + " is valid");
				printers.add(p);
			} else {
				Log.v(TAG, pid.getLocalId() + " is not valid");
			}
		}
		addPrinters(printers);
	}

	private void removeAllPrinters() {
		List<PrinterId> ids = new ArrayList<PrinterId>();
		for (PrinterInfo p: getPrinters()) {
			Log.v(TAG, "prepare to remove " + p.getName());
			ids.add(p.getId());
		}
		if (ids.size() > 0) removePrinters(ids);
	}
	
	/**
	 * Collects every non-loopback address of every interface, IPv4 and IPv6 alike. If enumeration
	 * throws, the addresses gathered so far are returned, and an empty list means
	 * onStartPrinterDiscovery starts no search thread.
	 */
	public static List<InetAddress> getLocalAddresses() {
		List<InetAddress> ret = new ArrayList<InetAddress>();
		try {
			Enumeration<NetworkInterface> en =NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface netif = en.nextElement();
				Log.v(TAG, "netiface: " + netif.getName());
				Enumeration<InetAddress> addrs = netif.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress inetaddr = addrs.nextElement();
					Log.v(TAG, "inet addr: " + inetaddr.getHostName());
					if (!inetaddr.isLoopbackAddress()) {
						ret.add(inetaddr);
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "failed to get local addresses. " + e.getMessage());
		}
		return ret;
	}
}
