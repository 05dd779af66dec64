/*
 * Opens AdvPrintOptsActivity in its two ways: with a print job under JOB_INFO, and with EXTRA_NAME
 * for a saved printer. In both cases the activity's result carries the job with fill_page and
 * cut_paper as int options. The tests read those options back from the result intent after finish
 * or home.
 */
package com.dorvinix.android.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.print.PrintJobInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AdvPrintOptsActivityTest {
    /**
     * The platform's intent extra key for a print job's info, used in both the intent and the
     * result.
     */
    private static final String JOB_INFO = "android.intent.extra.print.PRINT_JOB_INFO";
    private PrintSystem ps;

    @Before
    public void setUp() throws Exception {
        ps = PrintSystem.bind();
    }

    /** A printer of the type as discovery leaves it in the service's manager. */
    private RuntimePrinterInfo known(String name, int type) {
        // The printer is added to mPrintMgr so that a job naming rpi's id refers to a printer the
        // service knows, with the given type.
        RuntimePrinterInfo rpi = new RuntimePrinterInfo(
                new BasicPrinterInfo(name, "10.0.0.1", (short) 9100), type, true);
        ps.service.mPrintMgr.add(rpi);
        return rpi;
    }

    private static SwitchPreference option(AdvPrintOptsActivity a, int key) {
        // The options live in a PreferenceFragment placed in android.R.id.content, and each switch
        // is found by its key string resource.
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        return (SwitchPreference) f.findPreference(a.getString(key));
    }

    private ActivityController<AdvPrintOptsActivity> openForJob(RuntimePrinterInfo rpi) {
        PrintJobInfo job = new PrintJobInfo();
        job.setPrinterId(rpi.getId());
        Intent intent = new Intent().putExtra(JOB_INFO, job);
        return Robolectric.buildActivity(AdvPrintOptsActivity.class, intent).setup();
    }

    @Test
    public void jobOptionsGoBackInTheResult() {
        ActivityController<AdvPrintOptsActivity> c = openForJob(known("thermal", 0));
        AdvPrintOptsActivity a = c.get();
        // For the type 0 printer, fill page starts on and cut paper starts off. The changed cut
        // paper value must then reach the result.
        assertTrue(option(a, R.string.KEY_FILL_PAGE).isChecked());
        assertFalse(option(a, R.string.KEY_CUT_PAPER).isChecked());
        option(a, R.string.KEY_CUT_PAPER).setChecked(true);
        a.finish(); // as back does
        PrintJobInfo result = shadowOf(a).getResultIntent().getParcelableExtra(JOB_INFO);
        assertEquals(1, result.getAdvancedIntOption("fill_page"));
        assertEquals(1, result.getAdvancedIntOption("cut_paper"));

        c = openForJob(known("dm9", 1));
        // For the type 1 printer, fill page starts off and the returned job carries neither option
        // key.
        assertFalse(option(c.get(), R.string.KEY_FILL_PAGE).isChecked());
        c.get().finish();
        result = shadowOf(c.get()).getResultIntent().getParcelableExtra(JOB_INFO);
        assertFalse(result.hasAdvancedOption("fill_page"));
        assertFalse(result.hasAdvancedOption("cut_paper"));
    }

    @Test
    public void savedPrinterOptionsUseItsOwnFileAndHomeCloses() {
        RuntimePrinterInfo rpi = known("dm24", 2);
        // A saved printer's options live in a preferences file named by its mTagName, so a value
        // written there beforehand must show up.
        ps.service.getSharedPreferences(rpi.mTagName, Context.MODE_PRIVATE).edit()
                .putBoolean("cut_paper", true).commit();
        Intent intent = new Intent().putExtra(AdvPrintOptsActivity.EXTRA_NAME, rpi.mTagName);
        AdvPrintOptsActivity a = Robolectric.buildActivity(AdvPrintOptsActivity.class, intent).setup()
                .recreate().get();
        assertTrue(option(a, R.string.KEY_CUT_PAPER).isChecked());
        option(a, R.string.KEY_FILL_PAGE).setChecked(true);
        // Switching an option writes it straight to the same file.
        assertTrue(ps.service.getSharedPreferences(rpi.mTagName, Context.MODE_PRIVATE)
                .getBoolean("fill_page", false));

        // Home must finish the activity and still return the job with its options.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
        PrintJobInfo result = shadowOf(a).getResultIntent().getParcelableExtra(JOB_INFO);
        assertEquals(1, result.getAdvancedIntOption("fill_page"));
    }
}
