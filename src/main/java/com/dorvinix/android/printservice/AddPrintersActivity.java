/*
 * Lets the user keep a list of network printers, each with a name, an IPv4 address and a port.
 * onResume loads the saved list from the print service's manager into mPrinters keyed by mTagName,
 * and onPause writes all values back, so the map is the working copy while the screen is visible.
 * A dialog fragment creates or edits entries, and a hand-written list adapter shows one row per
 * map entry with delete and advanced-options buttons. Every change rebuilds the adapter through
 * refreshListView.
 */
package com.dorvinix.android.printservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddPrintersActivity extends Activity {

    /**
     * Printers keyed by mTagName (name@address). It stays null until the first onResume, and
     * getCount treats null as an empty list.
     */
    private Map<String, BasicPrinterInfo> mPrinters;

    /**
     * Installs a fresh adapter instead of notifying the old one, since PrinterListAdapter ignores data
     * set observers. As a result, every row is inflated again.
     */
    public void refreshListView() {
        ListView listView = findViewById(R.id.listView1);
        listView.setAdapter(new PrinterListAdapter());
    }

    private static final String KEY_NAME = "name";
    private static final String KEY_ADDR = "addr";
    private static final String KEY_PORT = "port";

    /**
     * Dialog for adding a printer, where mPi is null and the fields start blank, or for editing
     * one, where the fields are prefilled from mPi.
     */
    public static class AddPrinterDialogFragment extends DialogFragment {

        private BasicPrinterInfo mPi;

        public AddPrinterDialogFragment() {
        }

        /**
         * Keeps the printer in the arguments, which the framework hands on to the fragment that it
         * re-creates with the activity.
         */
        public AddPrinterDialogFragment(BasicPrinterInfo pi) {
            Bundle args = new Bundle();
            if (pi != null) {
                args.putString(KEY_NAME, pi.mName);
                args.putString(KEY_ADDR, pi.mAddr);
                args.putShort(KEY_PORT, pi.mPort);
            }
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args.containsKey(KEY_NAME)) {
                mPi = new BasicPrinterInfo(args.getString(KEY_NAME), args.getString(KEY_ADDR),
                        args.getShort(KEY_PORT));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AddPrintersActivity activity = (AddPrintersActivity) getActivity();

            View v = activity.
                    getLayoutInflater().inflate(R.layout.dlg_add_printer, null);

            final TextView uiName = v.findViewById(R.id.editText1);
            final TextView uiAddr = v.findViewById(R.id.editText2);
            final TextView uiPort = v.findViewById(R.id.editText3);
            if (mPi != null) {
                uiName.setText(mPi.mName);
                uiAddr.setText(mPi.mAddr);
                uiPort.setText(Short.toString(mPi.mPort));
            }

            // On OK, validation stops at the first bad field, shows that field's toast and leaves
            // the list unchanged. The dialog closes either way.
            builder.setView(v)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    String name = uiName.getText().toString();
                                    if (name.length() == 0) {
                                        Toast.makeText(JmPrintService.getCurrent(),
                                                R.string.err_msg1,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    String addr = uiAddr.getText().toString();
                                    if (!addr.matches("[0-9]{1,3}\\."
                                            + "[0-9]{1,3}\\."
                                            + "[0-9]{1,3}\\."
                                            + "[0-9]{1,3}")) {
                                        Toast.makeText(JmPrintService.getCurrent(),
                                                R.string.err_msg2,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    String portStr = uiPort.getText().toString();
                                    short port;
                                    try {
                                        // The port must fit a short, so 9100 is accepted, while
                                        // 70000 or an empty field throws and shows err_msg3.
                                        port = Short.parseShort(portStr);
                                    } catch (Exception e) {
                                        Toast.makeText(JmPrintService.getCurrent(),
                                                R.string.err_msg3,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    BasicPrinterInfo pi = new BasicPrinterInfo(name, addr, port);
                                    // The entry is keyed by mTagName, so a printer with the same
                                    // name and address replaces the earlier entry. An edit drops
                                    // the entry it was opened on first, as changing either value
                                    // produces a new key.
                                    if (mPi != null) {
                                        activity.mPrinters.remove(mPi.mTagName);
                                    }
                                    activity.mPrinters.put(pi.mTagName, pi);

                                    activity.refreshListView();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

    }

    private void showAddDialog(BasicPrinterInfo pi) {
        DialogFragment dialog = new AddPrinterDialogFragment(pi);
        dialog.show(getFragmentManager(), "AddPrinterDialogFragment");
    }

    /**
     * Adapter that reads straight from mPrinters, with items in the map's key order. Positions
     * therefore hold only while the map is unchanged, and refreshListView keeps that true by
     * replacing the adapter after each change.
     */
    class PrinterListAdapter implements ListAdapter {

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return mPrinters != null ? mPrinters.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The keys are copied on every call. A position past the end returns null rather than
            // throwing; for example, with three printers, position 3 yields null.
            List<String> names = new ArrayList<>(mPrinters.keySet());
            return position >= names.size()
                    ? null
                    : mPrinters.get(names.get(position));
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = AddPrintersActivity.this.getLayoutInflater().inflate(R.layout.list_item, null);
            } else {
                v = convertView;
            }
            // A recycled row is bound again, so its text and buttons belong to this position.
            final BasicPrinterInfo pi = (BasicPrinterInfo) getItem(position);
            TextView tv = v.findViewById(R.id.textView1);
            tv.setText(String.format("%s:%d", pi.mTagName, pi.mPort));
            Button b = v.findViewById(R.id.button1);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is by tag, and it reaches storage only when onPause writes the
                    // map.
                    mPrinters.remove(pi.mTagName);
                    AddPrintersActivity.this.refreshListView();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddPrintersActivity.this.showAddDialog(pi);
                }
            });
            b = v.findViewById(R.id.button2);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the printer's tag, which AdvPrintOptsActivity uses as its
                    // preferences file name.
                    Intent intent = new Intent(AddPrintersActivity.this, AdvPrintOptsActivity.class);
                    intent.putExtra(AdvPrintOptsActivity.EXTRA_NAME, pi.mTagName);
                    startActivity(intent);
                }
            });
            return v;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_printer);

        // Empty placeholder adapter. onResume replaces it with PrinterListAdapter through
        // refreshListView.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 0);
        final ListView printerList = findViewById(R.id.listView1);
        printerList.setAdapter(adapter);
        printerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter in place by then is PrinterListAdapter, whose
                // items are BasicPrinterInfo.
                final BasicPrinterInfo pi = (BasicPrinterInfo) parent.getAdapter().getItem(position);
                showAddDialog(pi);
            }
        });

        Button b = findViewById(R.id.button1);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog(null);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Rebuilt from storage on every resume. A null result leaves an empty map, and when tags
        // repeat, the last one read wins.
        List<BasicPrinterInfo> pis = JmPrintService.getCurrent().mPrintMgr.loadFromFile();
        mPrinters = new HashMap<>();
        if (pis != null) {
            for (BasicPrinterInfo pi : pis) {
                mPrinters.put(pi.mTagName, pi);
            }
        }

        refreshListView();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mPrinters != null) {
            // Saves a copy of the values in map order. This runs on every pause, including when a
            // row opens AdvPrintOptsActivity.
            JmPrintService.getCurrent().mPrintMgr.saveToFile(new ArrayList<>(mPrinters.values()));
        }
        super.onPause();
    }
}
