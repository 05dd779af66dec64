/*
 * Plays the print spooler for the tests. bind creates JmPrintService, takes its IPrintService
 * binder and registers this object as its client, so every callback the service makes to the
 * system lands here. Reported printers collect in added, and job states and error texts collect in
 * per-job maps. Job data is read from document. startPrinter runs StandInPrinter as a separate
 * process, and idle and waitFor drive Robolectric's main looper so that work the service posts
 * there gets run.
 */
package com.dorvinix.android.printservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The print system as the tests play it: the print spooler's side of the IPrintService binder,
 * which binds JmPrintService as the system does, and the stand-in printer of stubs/.
 */
public class PrintSystem extends IPrintServiceClient.Stub {
    public static final String PRINTER_ADDRESS = "127.0.0.2";

    /**
     * Only ever grows, because onPrintersRemoved ignores removals, so printer lookups see every
     * printer reported so far.
     */
    final List<PrinterInfo> added = new ArrayList<>();
    final Map<PrintJobId, Integer> states = new HashMap<>();
    /**
     * Holds the last error text per job, which is null when a state came without one.
     */
    final Map<PrintJobId, String> errors = new HashMap<>();
    JmPrintService service;
    IPrintService binder;
    /**
     * Must be set before a job is queued, because writePrintJobData copies it.
     */
    File document;

    /** Points the native library directory at stubs/, binds the service and connects it. */
    public static PrintSystem bind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is set before the service is created, so whatever the service loads from
        // nativeLibraryDir comes from stubs/.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = new File("stubs").getAbsolutePath();
        PrintSystem ps = new PrintSystem();
        ps.service = Robolectric.buildService(JmPrintService.class).create().get();
        ps.binder = IPrintService.Stub.asInterface(
                ps.service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        // Idling after setClient means the connection work posted to the main looper has run
        // before bind returns.
        ps.binder.setClient(ps);
        idle();
        return ps;
    }

    /** Starts `java stubs/StandInPrinter.java` on PRINTER_ADDRESS and waits until it listens. */
    public static Process startPrinter(int type, String name, File outDir) throws Exception {
        // Uses the JVM that runs the tests, whose single-file source launch runs the .java file
        // directly.
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(java, "stubs/StandInPrinter.java", PRINTER_ADDRESS,
                Integer.toString(type), name, outDir.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Blocks until the process prints its first line, which it does once both of its sockets
        // are open.
        String line = out.readLine();
        assertTrue("stand-in printer: " + line, line != null && line.startsWith("listening"));
        return p;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms make up the 15 seconds. The condition is checked before each sleep,
        // so one that already holds returns at once.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    PrinterInfo printer(String name) {
        for (PrinterInfo p : added) {
            // Returns the first printer reported under that name, or null if there is none.
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    /** A queued job for the printer, with the printer's default attributes. */
    PrintJobInfo job(PrinterInfo printer, int copies) {
        PrintJobInfo info = new PrintJobInfo();
        // Each call makes a new id, so each job's state is tracked under its own key.
        info.setId(new PrintJobId());
        info.setLabel("test");
        info.setPrinterId(printer.getId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        // The printer must have been reported with capabilities, because their defaults become the
        // job's attributes.
        info.setAttributes(printer.getCapabilities().getDefaults());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("test.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
        return info;
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        return null;
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return null;
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        states.put(id, state);
        errors.put(id, error);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        return true;
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        try {
            // The copy runs on its own thread with a dup of the descriptor, so this call returns
            // before any data is read. AutoCloseOutputStream closes that copy when the copy
            // finishes, which is how the reading side sees the end of the document.
            ParcelFileDescriptor sink = fd.dup();
            new Thread(() -> {
                try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(sink)) {
                    Files.copy(document.toPath(), out);
                } catch (Exception e) {
                    // A failure here ends only the writer thread.
                    throw new RuntimeException(e);
                }
            }).start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
    }

    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence pkg) {
    }

    @Override
    public void onPrintersAdded(ParceledListSlice printers) {
        added.addAll(printers.getList());
    }

    @Override
    public void onPrintersRemoved(ParceledListSlice printers) {
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId id, android.graphics.drawable.Icon icon) {
    }
}
