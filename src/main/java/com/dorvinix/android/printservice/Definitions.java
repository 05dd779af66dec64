/*
 * Loads printer definitions from an XML raw resource bundled with the print service and turns them
 * into Android print framework objects. The constructor opens that resource once for
 * getCapInfoFromXml and once for getPrinterInfoFromXml, keeping the capabilities map and the
 * predefined printers; getCapabilities and getPrinters then return them. Both
 * parsers walk the XML once with a pull parser. Paper and resolution elements fill local lookup
 * maps, and each printer or capability element builds a PrinterCapabilitiesInfo from those maps,
 * so referenced entries must appear earlier in the document. Any exception is logged, and whatever
 * was collected up to that point is returned.
 */
package com.dorvinix.android.printservice;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Definitions {
	private final static String TAG = Definitions.class.getSimpleName();
	private List<PrinterInfo> mPrinterInfos;
	/**
	 * Keyed by the integer value of each capability element's type attribute. Stays null when the
	 * constructor gets a null service or opening the resource throws.
	 */
	private Map<Integer, PrinterCapabilitiesInfo> mCapInfos;
	/**
	 * With a null service nothing is loaded and both fields keep their default null.
	 */
	public Definitions(PrintService svc){
		if(svc != null) {
		    try {
			    InputStream is = svc.getResources().openRawResource(R.raw.definitions);
				mCapInfos = getCapInfoFromXml(svc, is);
				is.close();
				is = svc.getResources().openRawResource(R.raw.definitions);
				mPrinterInfos = getPrinterInfoFromXml(svc, is);
				is.close();
            }
            catch (Exception e)
            {
				// The exception and each stack frame are logged at warn level and not rethrown, so
				// construction itself never fails.
				Log.w(TAG, e.toString());
				for(StackTraceElement ste: e.getStackTrace())
                {
					Log.w(TAG, "at " + ste.toString());
                }
            }
		    if(mPrinterInfos != null)
                Log.v(TAG, "find " + mPrinterInfos.size() + " predefined printers");
			if(mCapInfos != null)
				Log.v(TAG, "find " + mCapInfos.size() + " predefined capabilities");
        }
	}

    /**
     * Collects one PrinterInfo per printer element, with status idle, the id attribute as name and
     * the desc attribute as description. On a parse or attribute error the loop stops and the
     * printers built so far are returned.
     */
    public static List<PrinterInfo> getPrinterInfoFromXml(PrintService svc, InputStream is) {
		List<PrinterInfo> printerInfos = new ArrayList<PrinterInfo>();
		// These lookup maps live only for this call and are keyed by id string, so a printer
		// element can use only papers and resolutions defined above it.
		Map<String, PrintAttributes.MediaSize> papers = new HashMap<String, PrintAttributes.MediaSize>();
		Map<String, PrintAttributes.Resolution> resolutions = new HashMap<String, PrintAttributes.Resolution>();
		try {
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(is, null);
			int eventType = xp.getEventType();
			// The START_DOCUMENT and END_DOCUMENT cases do nothing; only start tags build data,
			// and end tags are just logged.
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						Log.v(TAG, "START_TAG:" + xp.getName());
						// Tag names are matched ignoring case, but attribute names must match
						// exactly.
						if(xp.getName().equalsIgnoreCase("paper")) {
							String paperId = xp.getAttributeValue(null, "id");
							Log.d(TAG, "find paper " + paperId);
							// A paper id equal to one of these framework sizes reuses that
							// constant, and its label, width and height attributes are ignored.
							PrintAttributes.MediaSize[] sysPapers = new PrintAttributes.MediaSize[] {
								PrintAttributes.MediaSize.ISO_A3, PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A5,
								PrintAttributes.MediaSize.ISO_B3, PrintAttributes.MediaSize.ISO_B4, PrintAttributes.MediaSize.ISO_B5,
								PrintAttributes.MediaSize.NA_LEGAL, PrintAttributes.MediaSize.NA_LETTER
							};
							boolean fnd = false;
							for(PrintAttributes.MediaSize pa: sysPapers)
                            {
								if(pa.getId().equals(paperId)) {
									papers.put(paperId, pa);
									fnd = true;
									break;
								}
                            }
                            if(!fnd)
                            {
                                // A paper that is not predefined is kept only when it has a label;
                                // otherwise it is dropped without notice. Width and height are
                                // taken as integer mils, and non-numeric values throw, which ends
                                // the whole parse.
                                if(xp.getAttributeValue(null, "label") != null) {
									PrintAttributes.MediaSize ms = new PrintAttributes.MediaSize(
											paperId,
											xp.getAttributeValue(null, "label"),
											Integer.parseInt(xp.getAttributeValue(null, "width")),
											Integer.parseInt(xp.getAttributeValue(null, "height"))
									);
									// A later paper with the same id replaces the earlier entry.
									papers.put(ms.getId(), ms);
								}
                            }
						}
						else if(xp.getName().equalsIgnoreCase("resolution")) {
							Log.d(TAG, "find resolution " + xp.getAttributeValue(null, "id"));
							// hori and vert become the horizontal and vertical dpi; non-numeric
							// values throw and end the parse.
							PrintAttributes.Resolution res = new PrintAttributes.Resolution(
									xp.getAttributeValue(null, "id"),
									xp.getAttributeValue(null, "label"),
									Integer.parseInt(xp.getAttributeValue(null, "hori")),
									Integer.parseInt(xp.getAttributeValue(null, "vert"))
							);
							resolutions.put(res.getId(), res);
                        }
						else if(xp.getName().equalsIgnoreCase("printer")) {
							Log.d(TAG, "find printer " + xp.getAttributeValue(null, "id"));
							// The printer id is generated by the service from the element's local
							// id attribute.
							PrinterId pid = svc.generatePrinterId(xp.getAttributeValue(null, "id"));
							PrinterCapabilitiesInfo.Builder capBldr = new PrinterCapabilitiesInfo.Builder(pid);
							// The resolutions attribute is required, because a missing one throws
							// on split and ends the parse.
							String[] ss = xp.getAttributeValue(null, "resolutions").split(";");
							// 设置分辨率
							// 取第一个分辨率设置为默认值
							boolean isFirstItem = true;
							// Ids that were never defined are skipped. The first id that resolves
							// becomes the default: with a value of "a;b" where only b is known, b
							// is the default.
							for(String s: ss)
                            {
                                if(resolutions.containsKey(s))
								{
									Log.d(TAG, "add resolution " + s);
									capBldr.addResolution(resolutions.get(s), isFirstItem);
									isFirstItem = false;
								}
                            }
							// When no colormodes attribute is present, monochrome is both the only
							// mode and the default.
							if(xp.getAttributeValue(null, "colormodes") == null)
                            {
                            	Log.d(TAG, "can't match color mode, force mono");
                            	capBldr.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
							}
							else {
                                // 设置彩色模式
                                int modes = 0;
                                int defMode = 0;
                                ss = xp.getAttributeValue(null, "colormodes").split(";");
                                // Recognised tokens are OR-ed together, and the first one seen
                                // sets the default. For example, "color;mono" gives modes 3
                                // (MONOCHROME 1 | COLOR 2) with COLOR as the default. If no token
                                // is recognised, both values stay 0.
                                for (String s: ss) {
                                    if(s.equals("mono")) {
                                        modes |= PrintAttributes.COLOR_MODE_MONOCHROME;
                                        if(defMode == 0)
                                            defMode = PrintAttributes.COLOR_MODE_MONOCHROME;
                                    }
                                    else if(s.equals("color")) {
                                        modes |= PrintAttributes.COLOR_MODE_COLOR;
                                        if(defMode == 0)
                                            defMode = PrintAttributes.COLOR_MODE_COLOR;
                                    }
                                }
                                Log.d(TAG, "color mode is " + modes + ", default is " + defMode);
                                capBldr.setColorModes(modes, defMode);
                            }
							// 设置最小边距(左、上、右、下)
							if(xp.getAttributeValue(null, "margins") != null) {
								ss = xp.getAttributeValue(null, "margins").split(";");
								// With fewer than four values the minimum margins are left unset;
								// values beyond the fourth are ignored.
								if (ss.length >= 4) {
									Log.d(TAG, "set margins " + ss);
									PrintAttributes.Margins margins = new PrintAttributes.Margins(
											Integer.parseInt(ss[0]), Integer.parseInt(ss[1]), Integer.parseInt(ss[2]), Integer.parseInt(ss[3])
									);
									capBldr.setMinMargins(margins);
								}
							}
							// 设置支持纸张
							isFirstItem = true;
							// The papers attribute is required. The first known paper becomes the
							// default media size, and unknown ids are skipped.
							ss = xp.getAttributeValue(null, "papers").split(";");
							for(String s: ss)
							{
								if(papers.containsKey(s))
								{
									Log.d(TAG, "add paper " + s);
									capBldr.addMediaSize(papers.get(s), isFirstItem);
									isFirstItem = false;
								}
							}
							// generate printerInfo
							PrinterInfo pi = new PrinterInfo.Builder(pid, xp.getAttributeValue(null, "id"), PrinterInfo.STATUS_IDLE)
									.setDescription(xp.getAttributeValue(null, "desc"))
									.setCapabilities(capBldr.build())
									.build();
							// Printers are added in document order.
							printerInfos.add(pi);
						}
						break;
					case XmlPullParser.END_TAG:
						Log.v(TAG, "END_TAG:" + xp.getName());
						break;
				}
				// Malformed XML makes next throw, which exits through the catch with the partial
				// result.
				eventType = xp.next();
			}
		}
		catch (Exception e) {
			Log.w(TAG, e.toString());
			for(StackTraceElement ste: e.getStackTrace())
            {
				Log.w(TAG, "at " + ste.toString());
            }
		}
		// The list is never null, but it may be empty.
		return printerInfos;
	}

    public List<PrinterInfo> getPrinters() {
		return mPrinterInfos;
	}

    /**
     * Parses the same paper and resolution definitions, but builds one capabilities template per
     * capability element. The built-in paper list also covers the PRC sizes. The result maps the
     * integer type attribute to its capabilities; a repeated type overwrites the earlier entry.
     * The return value follows the same rules on errors as getPrinterInfoFromXml.
     */
    public static Map<Integer, PrinterCapabilitiesInfo> getCapInfoFromXml(PrintService svc, InputStream is) {
		Map<Integer, PrinterCapabilitiesInfo> capInfos = new HashMap<Integer, PrinterCapabilitiesInfo>();
		Map<String, PrintAttributes.MediaSize> papers = new HashMap<String, PrintAttributes.MediaSize>();
		Map<String, PrintAttributes.Resolution> resolutions = new HashMap<String, PrintAttributes.Resolution>();
		try {
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(is, null);
			int eventType = xp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						Log.v(TAG, "START_TAG:" + xp.getName());
						if(xp.getName().equalsIgnoreCase("paper")) {
							String paperId = xp.getAttributeValue(null, "id");
							Log.d(TAG, "find paper " + paperId);
							// 系统纸张
							PrintAttributes.MediaSize[] sysPapers = new PrintAttributes.MediaSize[] {
									PrintAttributes.MediaSize.ISO_A3, PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A5,
									PrintAttributes.MediaSize.ISO_B3, PrintAttributes.MediaSize.ISO_B4, PrintAttributes.MediaSize.ISO_B5,
									PrintAttributes.MediaSize.NA_LEGAL, PrintAttributes.MediaSize.NA_LETTER,
									PrintAttributes.MediaSize.PRC_1, PrintAttributes.MediaSize.PRC_2, PrintAttributes.MediaSize.PRC_3,
									PrintAttributes.MediaSize.PRC_4, PrintAttributes.MediaSize.PRC_5, PrintAttributes.MediaSize.PRC_6,
									PrintAttributes.MediaSize.PRC_7, PrintAttributes.MediaSize.PRC_8, PrintAttributes.MediaSize.PRC_9,
									PrintAttributes.MediaSize.PRC_10,
							};
							boolean fnd = false;
							for(PrintAttributes.MediaSize pa: sysPapers)
							{
								if(pa.getId().equals(paperId)) {
									papers.put(paperId, pa);
									fnd = true;
									break;
								}
							}
							if(!fnd)
							{
								if(xp.getAttributeValue(null, "label") != null) {
									PrintAttributes.MediaSize ms = new PrintAttributes.MediaSize(
											paperId,
											xp.getAttributeValue(null, "label"),
											Integer.parseInt(xp.getAttributeValue(null, "width")),
											Integer.parseInt(xp.getAttributeValue(null, "height"))
									);
									papers.put(ms.getId(), ms);
								}
							}
						}
						else if(xp.getName().equalsIgnoreCase("resolution")) {
							Log.d(TAG, "find resolution " + xp.getAttributeValue(null, "id"));
							PrintAttributes.Resolution res = new PrintAttributes.Resolution(
									xp.getAttributeValue(null, "id"),
									xp.getAttributeValue(null, "label"),
									Integer.parseInt(xp.getAttributeValue(null, "hori")),
									Integer.parseInt(xp.getAttributeValue(null, "vert"))
							);
							resolutions.put(res.getId(), res);
						}
						else if(xp.getName().equalsIgnoreCase("capability")) {
							Log.d(TAG, "find capability: type=" + xp.getAttributeValue(null, "type"));
							// The builder needs a printer id, so one is generated from "tmpl" plus
							// the type attribute; for type 3 the local id is "tmpl3".
							PrinterId pid = svc.generatePrinterId("tmpl" + xp.getAttributeValue(null, "type"));
							PrinterCapabilitiesInfo.Builder capBldr = new PrinterCapabilitiesInfo.Builder(pid);
							String[] ss = xp.getAttributeValue(null, "resolutions").split(";");
							// 设置分辨率
							// 取第一个分辨率设置为默认值
							boolean isFirstItem = true;
							for(String s: ss)
							{
								if(resolutions.containsKey(s))
								{
									Log.d(TAG, "add resolution " + s);
									capBldr.addResolution(resolutions.get(s), isFirstItem);
									isFirstItem = false;
								}
							}
							if(xp.getAttributeValue(null, "colormodes") == null)
							{
								Log.d(TAG, "can't match color mode, force mono");
								capBldr.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
							}
							else {
								// 设置彩色模式
								int modes = 0;
								int defMode = 0;
								ss = xp.getAttributeValue(null, "colormodes").split(";");
								for (String s: ss) {
									if(s.equals("mono")) {
										modes |= PrintAttributes.COLOR_MODE_MONOCHROME;
										if(defMode == 0)
											defMode = PrintAttributes.COLOR_MODE_MONOCHROME;
									}
									else if(s.equals("color")) {
										modes |= PrintAttributes.COLOR_MODE_COLOR;
										if(defMode == 0)
											defMode = PrintAttributes.COLOR_MODE_COLOR;
									}
								}
								Log.d(TAG, "color mode is " + modes + ", default is " + defMode);
								capBldr.setColorModes(modes, defMode);
							}
							// 设置最小边距(左、上、右、下)
							if(xp.getAttributeValue(null, "margins") != null) {
								ss = xp.getAttributeValue(null, "margins").split(";");
								if (ss.length >= 4) {
									// Unlike a log of the array itself, this prints the four raw
									// values.
									Log.d(TAG, String.format("set margins %s,%s,%s,%s", ss[0], ss[1], ss[2], ss[3]));
									PrintAttributes.Margins margins = new PrintAttributes.Margins(
											Integer.parseInt(ss[0]), Integer.parseInt(ss[1]), Integer.parseInt(ss[2]), Integer.parseInt(ss[3])
									);
									capBldr.setMinMargins(margins);
								}
							}
							// 设置支持纸张
							isFirstItem = true;
							ss = xp.getAttributeValue(null, "papers").split(";");
							for(String s: ss)
							{
								if(papers.containsKey(s))
								{
									Log.d(TAG, "add paper " + s);
									capBldr.addMediaSize(papers.get(s), isFirstItem);
									isFirstItem = false;
								}
							}
							// The built object is logged at verbose level before it is stored.
							PrinterCapabilitiesInfo capInfo = capBldr.build();
							Log.v(TAG, capInfo.toString());
							// A non-numeric type throws here, after the builder has already run,
							// so that capability is lost and parsing stops.
							capInfos.put(Integer.parseInt(xp.getAttributeValue(null, "type")), capInfo);
						}
						break;
					case XmlPullParser.END_TAG:
						Log.v(TAG, "END_TAG:" + xp.getName());
						break;
				}
				eventType = xp.next();
			}
		}
		catch (Exception e) {
			Log.w(TAG, e.toString());
			for(StackTraceElement ste: e.getStackTrace())
			{
				Log.w(TAG, "at " + ste.toString());
			}
		}
		// The map is never null, but it is empty if no capability element was reached.
		return capInfos;
	}

	/**
	 * Returns the map loaded by the constructor, or null when loading did not happen.
	 */
	public Map<Integer, PrinterCapabilitiesInfo> getCapabilities() {
		return mCapInfos;
	}

	// 0.001inch(mil)
	public static int getMilsFromMM(int mm) {
		// Converts millimetres to thousandths of an inch and rounds half up for non-negative
		// input. For example, 210 mm gives 210000 / 25.4 = 8267.72, plus 0.5 is 8268.22, truncated
		// to 8268. The product mm * 1000 is computed in int, so inputs above 2147483 overflow
		// before the division.
		return (int) (mm * 1000 / 25.4 + 0.5);
	}
}
