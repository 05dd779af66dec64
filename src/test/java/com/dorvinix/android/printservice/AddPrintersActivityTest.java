/*
 * Drives AddPrintersActivity through its dialogs: rows are added, edited, opened for options and
 * deleted, and the list must come back from printers.json in a new activity. Each click is
 * followed by PrintSystem.idle, so the work posted to the main looper has run before the next step
 * reads the views. Rows read as name@address:port and are compared as sets wherever their order
 * isn't asserted.
 */
package com.dorvinix.android.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AddPrintersActivityTest {
    private PrintSystem ps;

    @Before
    public void setUp() throws Exception {
        // Binding creates the JmPrintService whose STOR_PATH the tests check for printers.json.
        ps = PrintSystem.bind();
    }

    /** Fills the open dialog and presses OK. */
    private static void fill(String name, String addr, String port) {
        // Works on whichever dialog opened last. A null name or address leaves that field as the
        // dialog filled it, which is how an edit keeps its old values.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) ((TextView) dlg.findViewById(R.id.editText1)).setText(name);
        if (addr != null) ((TextView) dlg.findViewById(R.id.editText2)).setText(addr);
        ((TextView) dlg.findViewById(R.id.editText3)).setText(port);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrintSystem.idle();
    }

    private static void add(AddPrintersActivity a, String name, String addr, String port) {
        a.findViewById(R.id.button1).performClick();
        PrintSystem.idle();
        fill(name, addr, port);
    }

    /** The rows' texts, in the list's order. */
    private static List<String> rows(AddPrintersActivity a) {
        ListView list = a.findViewById(R.id.listView1);
        List<String> rows = new ArrayList<>();
        // Asks the adapter for a fresh view of each position, so the texts come from the adapter's
        // data and not from rows the ListView has laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView1))
                    .getText().toString());
        }
        return rows;
    }

    @Test
    public void savedPrintersAreAddedEditedDeletedAndKept() {
        ActivityController<AddPrintersActivity> c = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        AddPrintersActivity a = c.get();
        add(a, "A", "10.0.0.1", "9100");
        add(a, "B", "10.0.0.2", "9100");
        assertEquals(Set.of("A@10.0.0.1:9100", "B@10.0.0.2:9100"), new HashSet<>(rows(a)));

        ListView list = a.findViewById(R.id.listView1);
        int b = rows(a).indexOf("B@10.0.0.2:9100");
        shadowOf(list).performItemClick(b);
        PrintSystem.idle();
        // The edit dialog opens filled with B's values, so only the port changes and B is updated
        // in place.
        fill(null, null, "9101");
        assertEquals(Set.of("A@10.0.0.1:9100", "B@10.0.0.2:9101"), new HashSet<>(rows(a)));

        list.getAdapter().getView(b, null, list).findViewById(R.id.button2).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(AdvPrintOptsActivity.class.getName(), opened.getComponent().getClassName());
        // The options screen is given the name and address without the port.
        assertEquals("B@10.0.0.2", opened.getStringExtra(AdvPrintOptsActivity.EXTRA_NAME));

        // the list hands B's row view back to be shown for A
        View recycled = list.getAdapter().getView(b, null, list);
        // Pressing delete in the reused view must remove A, the row it now shows, and not B, the
        // row it was built for.
        list.getAdapter().getView(rows(a).indexOf("A@10.0.0.1:9100"), recycled, list)
                .findViewById(R.id.button1).performClick();
        assertEquals(Set.of("B@10.0.0.2:9101"), new HashSet<>(rows(a)));

        c.pause().stop().destroy();
        // Destroying the activity writes printers.json, and a new activity must read B back from
        // it.
        assertTrue(new File(ps.service.STOR_PATH, "printers.json").isFile());
        AddPrintersActivity again = Robolectric.buildActivity(AddPrintersActivity.class).setup().get();
        assertEquals(Set.of("B@10.0.0.2:9101"), new HashSet<>(rows(again)));
    }

    @Test
    public void editSurvivesRecreateAndReplacesThePrinter() {
        ActivityController<AddPrintersActivity> c = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        add(c.get(), "A", "10.0.0.1", "9100");
        shadowOf((ListView) c.get().findViewById(R.id.listView1)).performItemClick(0);
        PrintSystem.idle();
        // The edit dialog must come back after recreate with A's values. Saving it as C then
        // replaces A rather than adding a row.
        c.recreate();
        PrintSystem.idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A", ((TextView) dlg.findViewById(R.id.editText1)).getText().toString());
        fill("C", null, "9100");
        assertEquals(List.of("C@10.0.0.1:9100"), rows(c.get()));
    }

    @Test
    public void badInputShowsErrorAndAddsNothing() throws Exception {
        new File(ps.service.STOR_PATH, "printers.json").createNewFile(); // empty, as a failed save leaves it
        // The empty file must load as an empty list rather than stop the activity.
        AddPrintersActivity a = Robolectric.buildActivity(AddPrintersActivity.class).setup().get();
        add(a, "", "10.0.0.1", "9100");
        assertEquals(a.getString(R.string.err_msg1), ShadowToast.getTextOfLatestToast());
        add(a, "A", "10.0.0", "9100");
        assertEquals(a.getString(R.string.err_msg2), ShadowToast.getTextOfLatestToast());
        // 70000 lies beyond the 16-bit port range, so err_msg3 is shown.
        add(a, "A", "10.0.0.1", "70000");
        assertEquals(a.getString(R.string.err_msg3), ShadowToast.getTextOfLatestToast());
        // None of the three bad entries reached the list.
        assertEquals(Set.of(), new HashSet<>(rows(a)));
    }
}
