/*
 * Runs JmPrintService against a StandInPrinter process of type 0 named receipt, which listens on
 * PRINTER_ADDRESS and writes each job it receives into a temporary folder. Discovery and jobs are
 * driven through the service's binder, and reported printers and job states are read from
 * PrintSystem. Probes, searches and printing finish on other threads, so waitFor keeps running the
 * main looper until the result appears. Each test starts its own printer process, and tearDown
 * destroys it even after a failure.
 */
package com.dorvinix.android.printservice;

import static com.dorvinix.android.printservice.PrintSystem.PRINTER_ADDRESS;
import static com.dorvinix.android.printservice.PrintSystem.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PrintSystem ps;
    private Process printer;
    private File received;

    @Before
    public void setUp() throws Exception {
        ps = PrintSystem.bind();
        received = tmp.newFolder();
        printer = PrintSystem.startPrinter(0, "receipt", received);
    }

    @After
    public void tearDown() throws Exception {
        printer.destroy();
        printer.waitFor();
    }

    /** Saves the stand-in printer in printers.json and lets discovery probe it. */
    private PrinterInfo discoverSavedPrinter() throws Exception {
        // Because printers.json is written before the session starts, discovery probes this
        // address and reports the printer as saved@address.
        ps.service.mPrintMgr.saveToFile(
                Arrays.asList(new BasicPrinterInfo("saved", PRINTER_ADDRESS, (short) 9100)));
        ps.binder.createPrinterDiscoverySession();
        ps.binder.startPrinterDiscovery(new ArrayList<>());
        waitFor(() -> ps.printer("saved@" + PRINTER_ADDRESS) != null);
        return ps.printer("saved@" + PRINTER_ADDRESS);
    }

    @Test
    public void connectingLoadsDefinitionsAndStartsRenderer() {
        // Connecting must have loaded capabilities for types 0, 1 and 2 in that order, with 203
        // dpi first for type 0. It must also have started a renderer subprocess whose return is
        // logged.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(ps.service.mPredefinedCapInfo.keySet()));
        assertEquals(203, ps.service.mPredefinedCapInfo.get(0).getResolutions().get(0).getHorizontalDpi());
        List<String> names = new ArrayList<>();
        for (PrinterInfo p : new Definitions(ps.service).getPrinters()) names.add(p.getName());
        assertEquals(Arrays.asList("thermal", "dm9", "dm24"), names);
        assertTrue(ShadowLog.getLogsForTag("JmPrintService").stream()
                .anyMatch(l -> l.msg.startsWith("subprocess returns")));
    }

    @Test
    public void discoveryFindsSearchRepliesAndSavedPrinters() throws Exception {
        // Bytes 2 and 3 echo each request's check bytes, and bytes 20 to 23 hold the address the
        // StandInPrinter sends. So changing byte 2 must leave equality and hash alone, while
        // changing byte 23 must not.
        byte[] reply = new byte[34];
        reply[0] = 1;
        reply[20] = 10;
        byte[] again = reply.clone();
        again[2] = 7; // another request's check bytes
        assertEquals(NetfinderPrinterInfo.parse(reply), NetfinderPrinterInfo.parse(again));
        assertEquals(NetfinderPrinterInfo.parse(reply).hashCode(), NetfinderPrinterInfo.parse(again).hashCode());
        again[23] = 6;
        assertNotEquals(NetfinderPrinterInfo.parse(reply), NetfinderPrinterInfo.parse(again));

        PrinterInfo saved = discoverSavedPrinter();
        // The printer process answers the probe with 0, so the saved printer gets the type 0
        // capabilities.
        assertEquals(ps.service.mPredefinedCapInfo.get(0), saved.getCapabilities());

        PrinterDiscoverySession session = ReflectionHelpers.getField(ps.service, "mDiscoverySession");
        // The thread is built on the live session, so a search reply from the printer process is
        // reported as receipt@address.
        SearchThread search = new SearchThread(Looper.getMainLooper(), (PrinterDiscovery) session,
                InetAddress.getByName("127.0.0.1"));
        search.start();
        waitFor(() -> ps.printer("receipt@" + PRINTER_ADDRESS) != null);
        assertEquals(ps.service.mPredefinedCapInfo.get(0),
                ps.printer("receipt@" + PRINTER_ADDRESS).getCapabilities());
        // After requireExit the thread must end within five seconds.
        search.requireExit();
        search.join(5000);
        assertFalse(search.isAlive());

        // Stopping discovery must also end every search thread the session started.
        ps.binder.stopPrinterDiscovery();
        PrintSystem.idle();
        for (SearchThread t : ReflectionHelpers.<List<SearchThread>>getField(session, "mSearchThreads")) {
            assertFalse(t.isAlive());
        }
        ps.binder.destroyPrinterDiscoverySession();
        ps.binder.createPrinterDiscoverySession();
        PrinterId unknown = ps.service.generatePrinterId("unknown");
        // In the new session only ids that resolve to known printers count, so the unknown id adds
        // nothing and the session holds just the saved printer.
        ps.binder.validatePrinters(Arrays.asList(saved.getId(), unknown));
        PrintSystem.idle();
        session = ReflectionHelpers.getField(ps.service, "mDiscoverySession");
        assertEquals(Arrays.asList(saved), session.getPrinters());
    }

    @Test
    public void printingSendsEveryPageOfEveryCopy() throws Exception {
        PrinterInfo saved = discoverSavedPrinter();
        ps.binder.stopPrinterDiscovery();
        File page = tmp.newFile("page.txt");
        Files.writeString(page.toPath(), "%%MediaBox 0 0 595 842\n0 0 0 rg 0 742 595 100 re f\n");
        ps.document = new File(tmp.getRoot(), "doc.pdf");
        // mutool joins the one-page file twice, giving a two-page document that writePrintJobData
        // streams to the service.
        assertEquals(0, new ProcessBuilder("mutool", "create", "-o", ps.document.getPath(),
                page.getPath(), page.getPath()).inheritIO().start().waitFor());

        PrintJobInfo job = ps.job(saved, 2);
        ps.binder.onPrintJobQueued(job);
        PrintSystem.idle();
        // The job reports completed only after both copies have been rendered and sent.
        assertEquals(PrintJobInfo.STATE_COMPLETED, (int) ps.states.get(job.getId()));
        assertEquals("saved@" + PRINTER_ADDRESS + ": " + ps.service.getString(R.string.job_comp),
                ShadowToast.getTextOfLatestToast());

        File out = new File(received, "job-1.bin");
        // The printer process writes the file only after the connection closes.
        waitFor(out::isFile);
        byte[] data = Files.readAllBytes(out.toPath());
        // ROLL_80 at 203 dpi is 639 dots wide: 80 bytes a raster row
        byte[] header = { 0x1b, '@', 0x1d, 'v', '0', 0, 80, 0 };
        int pages = 0;
        for (int i = 0; i + header.length <= data.length; i++) {
            if (Arrays.equals(header, Arrays.copyOfRange(data, i, i + header.length))) pages++;
        }
        // Two pages times two copies gives four raster headers, each counted at the position where
        // its bytes start.
        assertEquals(4, pages);

        // With the printer process gone, the next job must fail with err_msg5 as its error text.
        printer.destroy();
        printer.waitFor();
        job = ps.job(saved, 1);
        ps.binder.onPrintJobQueued(job);
        PrintSystem.idle();
        assertEquals(PrintJobInfo.STATE_FAILED, (int) ps.states.get(job.getId()));
        assertEquals(ps.service.getString(R.string.err_msg5), ps.errors.get(job.getId()));
    }

    @Test
    public void cancellingEndsQueuedJob() throws Exception {
        PrinterInfo saved = discoverSavedPrinter();
        PrintJobInfo job = ps.job(saved, 1);
        // A job cancelled while it is still queued goes straight to canceled.
        ps.binder.requestCancelPrintJob(job);
        PrintSystem.idle();
        assertEquals(PrintJobInfo.STATE_CANCELED, (int) ps.states.get(job.getId()));
    }
}
