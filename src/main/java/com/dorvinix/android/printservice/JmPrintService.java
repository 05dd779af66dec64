/*
 * Android print service that turns each queued job into printer data: it copies the job's PDF into
 * the app's external files directory, runs the bundled libmudraw.so tool to render each page as a
 * PNG or TGA image sized to the chosen paper and resolution, converts every page image with
 * Utility.convertPngFile and streams the bytes over TCP to the printer address kept by
 * PrinterManager. PrinterDiscovery reaches this service and its PrinterManager through the static
 * instance set in the constructor. Per-printer options are read from SharedPreferences named after
 * the printer and passed as a JSON string to each image conversion.
 */
package com.dorvinix.android.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.print.PrinterCapabilitiesInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorvinix.TcpHelper;
import com.dorvinix.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JmPrintService extends PrintService {

	private static final String LOG_TAG = JmPrintService.class.getSimpleName();
	/**
	 * Last constructed instance, returned by getCurrent so discovery code and getParamString can
	 * reach mPrintMgr and the capability table; null until the service is constructed.
	 */
	private static JmPrintService mThis;
	final PrinterManager mPrintMgr = new PrinterManager();
	/**
	 * Capability table built by Definitions on the first onConnected; PrinterDiscovery ignores
	 * discovered printers while it is still null.
	 */
	Map<Integer, PrinterCapabilitiesInfo> mPredefinedCapInfo;
	/**
	 * Set when the service connects and again when a job starts, to the external files directory
	 * that holds printers.json, the copied PDF and the rendered page images.
	 */
	String STOR_PATH;
	/**
	 * True only while a job's TCP send is running.
	 */
	boolean mIsPrinting = false;

	public JmPrintService() {
		super();
		
		// dump properties
		Properties prop = System.getProperties();
		Log.v(LOG_TAG, "/**");
		for (String key : prop.stringPropertyNames()) {
			Log.v(LOG_TAG, String.format("%s : %s", key, prop.getProperty(key)));
		}
		Log.v(LOG_TAG, "**/");

		// Every violation is detected except network and disk access, which are allowed because
		// job handling writes files and opens a TCP connection directly inside the service
		// callback.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().permitNetwork().permitDiskReads()
				.permitDiskWrites()
				.build();
		StrictMode.setThreadPolicy(policy);
		
		mThis = this;
		
		Log.v(LOG_TAG, "working directory: " + STOR_PATH);
	}

	@Override
	protected void onConnected() {
		Log.d(LOG_TAG, "onConnected");
		super.onConnected();
		File dir = getExternalFilesDir(null); // null while external storage is unavailable
		STOR_PATH = dir != null ? dir.getPath() : null;
		
		// Definitions is built once per instance, and later reconnects reuse the same table.
		if (mPredefinedCapInfo == null) {
			mPredefinedCapInfo = new Definitions(this).getCapabilities();
		}
		
		// Starts the renderer once with no arguments and waits for it, only to check that it can
		// be launched; any failure is logged and the service keeps running.
		try {
			Process p = new ProcessBuilder(getPdfUtilPath()).start();
			int exitCode = p.waitFor();
			p.destroy();
			Log.v(LOG_TAG, "subprocess returns " + exitCode);
		} catch (Exception e) {
			Log.e(LOG_TAG, "pdf engine is lost!");
		}
	}

	@Override
	protected void onDisconnected() {
		Log.d(LOG_TAG, "onDisconnected");
		super.onDisconnected();
	}

	@Override
	protected void onPrintJobQueued(PrintJob printJob) {
		Log.d(LOG_TAG, "onPrintJobQueued," + printJob.getInfo().getLabel() +
				"," + printJob.getId().toString());
		showToast(printJob, R.string.job_submit);
		PrintDocument doc = printJob.getDocument();
		ParcelFileDescriptor r = doc.getData();

		Log.v(LOG_TAG, String.format("document name = %s, size = %d, type = %d",
				doc.getInfo().getName(), doc.getInfo().getDataSize(), doc.getInfo().getContentType()));
		Log.v(LOG_TAG, "file: " + r.toString());

		// get print paper size in pixels
		int xres = printJob.getInfo().getAttributes().getResolution().getHorizontalDpi();
		int yres = printJob.getInfo().getAttributes().getResolution().getVerticalDpi();
		int pw = printJob.getInfo().getAttributes().getMediaSize().getWidthMils() * xres / 1000;
		int ph = printJob.getInfo().getAttributes().getMediaSize().getHeightMils() * yres / 1000;

		boolean succ = false;
		
		// Everything below runs only if the framework accepted the start; otherwise the job is
		// neither completed nor failed here.
		printJob.start();
		if (printJob.isStarted()) {
			STOR_PATH = getExternalFilesDir(null).getPath();
			File f = new File(STOR_PATH);
			// A plain file sitting at the storage path is removed so the directory can be created
			// in its place.
			if (f.isFile()) f.delete();
			if (!f.isDirectory()) f.mkdirs();

			InputStream sin = new BufferedInputStream(
					new FileInputStream(r.getFileDescriptor()));

			String filepath = STOR_PATH + "/printout.pdf";
			byte[] buf;
			int cnt;
			List<String> pageList = new ArrayList<String>();
		
			try {
				OutputStream sout = new BufferedOutputStream(
						new FileOutputStream(filepath));

				buf = new byte[100 * 1024];

				//write stream data from service
				while ((cnt = sin.read(buf)) > 0) {
					sout.write(buf, 0, cnt);
				}
				sout.close();
				sin.close();
				r.close();
				
				Log.v(LOG_TAG, "ready to convert");
				
				String outFile;
				List<String> cmdList;
				RuntimePrinterInfo pri = mPrintMgr.getInfo(printJob.getInfo().getPrinterId());
				// Printer types below 4 are rendered as PNG, others as TGA. The %%d survives
				// formatting as a literal %d, so the tool receives a pattern like
				// <dir>/<hash>-%d.png and fills in each page number.
				if (pri.mType < 4) {
					outFile = String.format(STOR_PATH + "/%s-%%d.png", Integer.toHexString(printJob.hashCode()));
				} else {
					outFile = String.format(STOR_PATH + "/%s-%%d.tga", Integer.toHexString(printJob.hashCode()));
				}
				
				cmdList = new ArrayList<String>();
	
				cmdList.add(getPdfUtilPath());
				cmdList.add("-o");cmdList.add(outFile);

				cmdList.add("-w");cmdList.add(Integer.toString(pw));
				cmdList.add("-h");cmdList.add(Integer.toString(ph));

				cmdList.add("-s t");
				cmdList.add(filepath);
				
				Log.v(LOG_TAG, cmdList.toString());
				ProcessBuilder pb = new ProcessBuilder(cmdList);
				// The tool lives in the native library directory, so that directory is put on
				// LD_LIBRARY_PATH for any libraries it links against.
				pb.environment().put("LD_LIBRARY_PATH", new File(getPdfUtilPath()).getParent());
				Process p = pb.start();
				int exitCode = p.waitFor();
				// On success the tool's stderr lists the pages it wrote, and only one read of up
				// to the 100 KB buffer is parsed. Each line starting with "page" contributes its
				// third space-separated token as the file suffix, so a line "page x 3" names
				// <dir>/<hash>-3.png. pageList keeps the tool's output order.
				if (exitCode == 0) {
					cnt = p.getErrorStream().read(buf);
					if (cnt>0) {
						String rtnstr = new String(buf, 0, cnt);
						for (String t: rtnstr.split("\n")) {
							Log.v(LOG_TAG, "out: " + t);
							if (t.indexOf("page") == 0) {
								String fn;
								if (pri.mType < 4) {
									fn = String.format(STOR_PATH + "/%s-%s.png",
											Integer.toHexString(printJob.hashCode()), t.split(" ")[2]);
								} else {
									fn = String.format(STOR_PATH + "/%s-%s.tga",
											Integer.toHexString(printJob.hashCode()), t.split(" ")[2]);
								}
								Log.v(LOG_TAG, fn);
								pageList.add(fn);
							}
						}
					}else {
						Log.w(LOG_TAG, "no command line output");
					}

				} else {
					// On a non-zero exit the stderr text is shown as a toast, or the exit code if
					// stderr is empty; pageList stays empty, so no pages are sent.
					cnt = p.getErrorStream().read(buf);
					if (cnt > 0) {
						String rtnstr = new String(buf, 0, cnt);
						Log.v(LOG_TAG, "[err]" + rtnstr);
						Toast.makeText(this, rtnstr, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, String.format("err: %d", exitCode), Toast.LENGTH_SHORT).show();
					}
				}
				p.destroy();
				
				if (pri != null) {
					mIsPrinting = true;
					TcpHelper tcphlp = new TcpHelper();
					if (tcphlp.connect(InetAddress.getByName(pri.mAddr),
							pri.mPort)) {
						Map<String, Object> exparams = new HashMap<String, Object>();
						exparams.put(getString(R.string.KEY_PAPER_WIDTH), pw);
						exparams.put(getString(R.string.KEY_PAPER_HEIGHT), ph);

						String params = getParamString(pri.mTagName, exparams);
						Log.v(LOG_TAG, "print param: " + params);
						// Every copy re-sends all pages and converts each image again. Page files
						// that are missing are skipped with a warning.
						boolean sent = true;
						for (int i=0, cn=printJob.getInfo().getCopies(); i<cn; i++) {
							Log.v(LOG_TAG, String.format("%d of %d copies", i, cn));
							for (String fn: pageList) {
								if (!new File(fn).isFile()) {
									Log.w(LOG_TAG, fn + " does not exist or is not a file");
									continue;
								}
								byte[] cmd;
								// Only types below 4 receive the JSON parameters; other types are
								// converted with null parameters.
								if (pri.mType < 4) {
									cmd = Utility.convertPngFile(fn, pri.mType, params);
								} else {
									cmd = Utility.convertPngFile(fn, pri.mType, null);
								}
								
								Log.v(LOG_TAG, "cmd data size: " + cmd.length);
	
								// An empty conversion result is reported with a toast and that
								// page is skipped; a page that can't be sent fails the job.
								if (cmd.length > 0) {
									if (tcphlp.send(cmd) == 0) {	sent = false;}
								} else {
									showToast(printJob, R.string.err_msg6);
								}
							} //for page
						}
						tcphlp.close();
						// succ becomes true only when the connection opened and every page was
						// sent without an exception; a failed connect or send leaves it false, so
						// the job fails.
						succ = sent;
					} 
					mIsPrinting = false;
				}else {
					Log.w(LOG_TAG, "fails to get printer info");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Rendered page images are deleted whether or not printing succeeded; the copied PDF
			// stays and is overwritten by the next job.
			for (String fn: pageList) {
				new File(fn).delete();
			}
			
			if (succ) {
				printJob.complete();
				showToast(printJob, R.string.job_comp);
			} else {
				printJob.fail(getResources().getString(R.string.err_msg5));
			}
		}
	}

	@Override
	protected void onRequestCancelPrintJob(PrintJob printJob) {
		Log.d(LOG_TAG, "onRequestCancelPrintJob");
		printJob.cancel();
	}

	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		Log.d(LOG_TAG, "onCreatePrinterDiscoverySession");
		return new PrinterDiscovery(this);
	}

	/**
	 * Integer mm*1000 divided by 25.4 and truncated: 210 mm gives 210000/25.4 = 8267.7, returned
	 * as 8267.
	 */
	public static int mmToMils(int mm) { return (int) (mm * 1000 / 25.4f); }

    /**
     * Path of the bundled renderer in the app's native library directory; if the package lookup
     * fails, it falls back to a lib folder beside the files directory.
     */
    public String getPdfUtilPath() {
        String ret;
        try {
            PackageManager pm=getPackageManager();
            ApplicationInfo ai=pm.getApplicationInfo(getPackageName(), 0);

            ret = ai.nativeLibraryDir+File.separatorChar+"libmudraw.so";
        } catch (PackageManager.NameNotFoundException e) {
            ret = getFilesDir().getParent()+File.separatorChar+"lib"+File.separatorChar+"libmudraw.so";
        }
        return ret;
    }

    static JmPrintService getCurrent() {
		return mThis;
	}

	/**
	 * Builds the JSON option string for a printer from its SharedPreferences. The fill-page flag
	 * defaults to on only for type 0 and cut-paper defaults to off; both booleans are written as 1
	 * or 0, and type 1 also gets "two_pass": 1.
	 */
	public String getParamString(String printerName) {
		SharedPreferences prefs = getSharedPreferences(printerName, Context.MODE_PRIVATE);

		RuntimePrinterInfo pi = JmPrintService.getCurrent().mPrintMgr.getInfo(printerName);

		JsonObject o = new JsonObject();
		String key = getString(R.string.KEY_FILL_PAGE);
		o.addProperty(key, prefs.getBoolean(key, (pi.mType == 0)) ? 1 : 0);
		key = getString(R.string.KEY_CUT_PAPER);
		o.addProperty(key, prefs.getBoolean(key, false) ? 1: 0);
		if (pi.mType == 1) {
			o.addProperty("two_pass", 1);
		}
		
		return new Gson().toJson(o);
	}
	
	/**
	 * Writes the same options as the one-argument form, then adds each custom entry. Only Integer,
	 * String and Boolean values are written and other types are dropped; a custom key equal to a
	 * built-in one replaces it. onPrintJobQueued uses this to add the paper width and height in
	 * pixels.
	 */
	public String getParamString(String printerName, Map<String, Object> customParams) {

		SharedPreferences prefs = getSharedPreferences(printerName, Context.MODE_PRIVATE);

		RuntimePrinterInfo pi = JmPrintService.getCurrent().mPrintMgr.getInfo(printerName);

		JsonObject o = new JsonObject();
		String key = getString(R.string.KEY_FILL_PAGE);
		o.addProperty(key, prefs.getBoolean(key, (pi.mType == 0)) ? 1 : 0);
		key = getString(R.string.KEY_CUT_PAPER);
		o.addProperty(key, prefs.getBoolean(key, false) ? 1: 0);
		if (pi.mType == 1) {
			o.addProperty("two_pass", 1);
		}
		
		for (String k: customParams.keySet()) {
			Object v = customParams.get(k);
			if (v instanceof Integer) {
				o.addProperty(k, (Integer)v);
			} else if (v instanceof String) {
				o.addProperty(k, (String)v);
			} else if (v instanceof Boolean) {
				o.addProperty(k, (Boolean)v);
			}
		}

		return new Gson().toJson(o);
	}
	
	/**
	 * Shows "<printer local id>: <message>" as a short toast.
	 */
	public void showToast(PrintJob pj, int resid) {
		Toast.makeText(this, String.format("%s: %s",
				pj.getInfo().getPrinterId().getLocalId(),
				getResources().getString(resid)), Toast.LENGTH_SHORT).show();
	}
}
