/*
 * Shows per-printer advanced print options as a preference screen and hands them back as the
 * activity result. The printer is found from the print job info extra when present, otherwise from
 * a tag-name extra, and its options live in a SharedPreferences file named after that tag. On
 * finish, before the result goes back, the stored switches are copied into the job info as
 * advanced options.
 */
package com.dorvinix.android.printservice;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.print.PrintJobInfo;
import android.printservice.PrintService;
import android.util.Log;
import android.view.MenuItem;

public class AdvPrintOptsActivity extends Activity {

    public static final String EXTRA_NAME = "name";

    private static final String LOG_TAG = AdvPrintOptsActivity.class.getSimpleName();

    /**
     * Preference screen bound to a named preferences file. A null name keeps the default file.
     */
    public static class AdvOptsFragment extends PreferenceFragment {

        private String mName;

        public AdvOptsFragment() {
        }

        /**
         * Keeps the name in the arguments, which the framework hands on to the fragment that it
         * re-creates with the activity.
         */
        public AdvOptsFragment(String name) {
            Bundle args = new Bundle();
            args.putString(EXTRA_NAME, name);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mName = getArguments().getString(EXTRA_NAME);
            if (mName != null) {
                // Must be set before addPreferencesFromResource so the preferences read and write
                // this printer's file.
                getPreferenceManager().setSharedPreferencesName(mName);
            }
            addPreferencesFromResource(R.xml.pref_adv_opts);
        }

    }

    private PreferenceFragment mPrefFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate");

        Intent intent = getIntent();
        PrintJobInfo jobInfo = intent.getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);
        String printerName;
        if (jobInfo != null) {
            Log.v(LOG_TAG, jobInfo.toString());
            printerName = JmPrintService.getCurrent().mPrintMgr.getInfo(jobInfo.getPrinterId()).mTagName;
        } else {
            printerName = intent.getStringExtra(EXTRA_NAME);
        }
        RuntimePrinterInfo rpi = JmPrintService.getCurrent().mPrintMgr.getInfo(printerName);

        // Seeds the fill-page switch once: an existing value is kept, otherwise it defaults to
        // true only when rpi.mType is 0. commit writes it before the fragment reads the file.
        SharedPreferences pref = getSharedPreferences(printerName, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        final String keyName = getString(R.string.KEY_FILL_PAGE);
        editor.putBoolean(keyName,
                pref.getBoolean(keyName, rpi.mType == 0));
        editor.commit();

        mPrefFrag = new AdvOptsFragment(printerName);
        // The preference fragment fills the whole content area, so no layout is set.
        getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, mPrefFrag)
                            .commit();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    public void finish() {

        Log.v(LOG_TAG, "saving result");

        Intent intent = getIntent();
        PrintJobInfo jobInfo = intent.getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);
        // The builder starts from the received job, so its other settings come back unchanged.
        // Each enabled switch adds an option with value 1, and a disabled switch adds nothing.
        PrintJobInfo.Builder bldr = new PrintJobInfo.Builder(jobInfo);
        SharedPreferences pref = mPrefFrag.getPreferenceManager().getSharedPreferences();
        if (pref.getBoolean(getString(R.string.KEY_FILL_PAGE), false)) {
            bldr.putAdvancedOption(getString(R.string.KEY_FILL_PAGE), 1);
        }
        if (pref.getBoolean(getString(R.string.KEY_CUT_PAPER), false)) {
            bldr.putAdvancedOption(getString(R.string.KEY_CUT_PAPER), 1);
        }
        intent.putExtra(PrintService.EXTRA_PRINT_JOB_INFO, bldr.build());
        setResult(RESULT_OK, intent);

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Log.v(LOG_TAG, "home button pressed");
                // app icon in action bar clicked; go home
                finish();
                return true;

            default:
                break;
        }

        // Returns false for every item but home.
        return false;
    }
}
