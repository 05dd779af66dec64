/*
 * Keeps the service's in-memory printer table, keyed by tag name, and turns its entries into
 * system PrinterInfo objects on request. It also persists the table as a JSON list in
 * printers.json under the running service's storage path. Saving is done by passing the result of
 * exportPrinters() to saveToFile(), which writes only printers that were not found by the network
 * search. loadFromFile() returns plain BasicPrinterInfo records and leaves the table untouched.
 */
package com.dorvinix.android.printservice;

import android.print.PrinterId;
import android.print.PrinterInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrinterManager {
	private static final String TAG = PrinterManager.class.getSimpleName();
	/**
	 * Gson needs the full List<BasicPrinterInfo> type for both reading and writing, because
	 * generic element types are erased at runtime.
	 */
	private static final Type LIST_TYPE = new TypeToken<List<BasicPrinterInfo>>() {
	}.getType();

	/**
	 * Keys are always the entry's mTagName, so has, add and getInfo(String) all look printers up
	 * by that name.
	 */
	private final Map<String, RuntimePrinterInfo> mRTPrinterInfo = Collections
			.synchronizedMap(new HashMap<String, RuntimePrinterInfo>(20));

	private String getCfgPath() {
		// The path is resolved on every call, so it needs a current service whose STOR_PATH is
		// already set.
		return JmPrintService.getCurrent().STOR_PATH + "/printers.json";
	}

	public PrinterManager() {

	}

	public void removeAll() {
		mRTPrinterInfo.clear();
	}

	/**
	 * 
	 * @param rpi
	 * @return PrinterInfo the system printer info on success, the existing
	 *         one if the printer already exists, null on wrong parameter
	 * 
	 */
	public PrinterInfo add(RuntimePrinterInfo rpi) {
		if (rpi == null) {
			return null;
		} else if (has(rpi.mTagName)) {
			return getSysPrinterInfo(rpi.mTagName);
		} else {
			mRTPrinterInfo.put(rpi.mTagName, rpi);
			return rpi.getSysPrinterInfo();
		}
	}

	/**
	 * 
	 * @param name
	 * @return PrinterInfo the system printer info or null
	 */
	public PrinterInfo getSysPrinterInfo(String name) {
		return name != null && mRTPrinterInfo.containsKey(name) ? mRTPrinterInfo
				.get(name).getSysPrinterInfo() : null;
	}

	public boolean has(String name) {
		return mRTPrinterInfo.containsKey(name);
	}

	/**
	 * 
	 * @param id
	 * @return PrinterInfo the system printer info or null
	 * 
	 */
	public PrinterInfo getSysPrinterInfo(PrinterId id) {
		PrinterInfo ret = null;
		// Linear scan that rebuilds each entry's PrinterId and compares it with id; the first
		// match wins, and null is returned if nothing matches.
		Iterator<RuntimePrinterInfo> iterator = mRTPrinterInfo.values()
				.iterator();
		while (iterator.hasNext()) {
			RuntimePrinterInfo currPI = iterator.next();
			if (currPI.comparePrinterId(id)) {
				ret = currPI.getSysPrinterInfo();
				break;
			}
		}
		return ret;
	}

	/**
	 * 
	 * @return List<BasicPrinterInfo> - the printer list loaded from the file,
	 *         null if the file can not be read
	 */
	public List<BasicPrinterInfo> loadFromFile() {
		List<BasicPrinterInfo> pis = null;
		File f = new File(getCfgPath());
		if (f.exists()) {
			Reader rdr = null;
			try {
				rdr = new FileReader(f);
			} catch (FileNotFoundException e) {
				Log.w(TAG, "can not read file");
				return pis;
			}

			Gson gson = new Gson();
			List<BasicPrinterInfo> loaded = gson
					.fromJson(rdr, LIST_TYPE);
			try {
				rdr.close();
			} catch (IOException e) {
				Log.w(TAG, "can not close file");
			}
			// An empty file holds no printers: Gson gives null for it.
			if (loaded == null) {
				loaded = new ArrayList<BasicPrinterInfo>();
			}

			// Records are deduplicated by tag name, and a later record wins: two records named "A"
			// leave only the second.
			Map<String, BasicPrinterInfo> map = new HashMap<String, BasicPrinterInfo>();
			for (BasicPrinterInfo pi : loaded) {
				map.put(pi.mTagName, pi);
			}
			// Map order is unspecified, so the returned list need not follow the file's order.
			pis = new ArrayList<BasicPrinterInfo>(map.values());
			Log.v(TAG, String.format("loaded %d printers", pis.size()));
		}
		return pis;
	}

	public List<BasicPrinterInfo> exportPrinters() {
		List<BasicPrinterInfo> pis = new ArrayList<BasicPrinterInfo>();
		Iterator<RuntimePrinterInfo> iterator = mRTPrinterInfo.values()
				.iterator();
		while (iterator.hasNext()) {
			RuntimePrinterInfo currPI = iterator.next();
			// Only entries with mDynamic false are exported, so printers found by the network
			// search are left out of any list saved from here.
			if (!currPI.mDynamic) // skip dynamic printers
			{
				pis.add(currPI);
			}
		}
		Log.v(TAG, String.format("export %d printers", pis.size()));
		return pis;
	}

	public void saveToFile(List<BasicPrinterInfo> pis) {
		if (pis != null) {
			Gson gson = new Gson();
			String json = gson.toJson(pis, LIST_TYPE);

			try {
				// Passing false truncates the file, so each save replaces the whole list.
				Writer wtr = new FileWriter(getCfgPath(), false);
				try {
					wtr.write(json);
				} finally {
					wtr.close();
				}
				Log.v(TAG, String.format("saved %d printers", pis.size()));
			} catch (IOException e) {
				Log.w(TAG, "can not write file");
			}
		}
	}

	public RuntimePrinterInfo getInfo(PrinterId id) {
		RuntimePrinterInfo ret = null;
		Iterator<RuntimePrinterInfo> iterator = mRTPrinterInfo.values()
				.iterator();
		while (iterator.hasNext()) {
			RuntimePrinterInfo currPI = iterator.next();
			if (currPI.getId().equals(id)) {
				ret = currPI;
				break;
			}
		}
		return ret;
	}

	public RuntimePrinterInfo getInfo(String name) {
		return mRTPrinterInfo.get(name);
	}
}
