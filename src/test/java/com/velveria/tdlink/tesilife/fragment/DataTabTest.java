/*
 * Drives the Data tab of the running app under Robolectric and checks what it lists and keeps.
 * Each test fills the record store through Records, starts MainActivity with AppDriver and opens
 * the tab. It then reads the record list through rows(), which renders every adapter position as
 * text, or opens one record's dialog through openRow(). The tests cover which kinds are listed and
 * in what order, the period shared with the Analysis tab, notes written in the record dialog, that
 * dialog across a screen rebuild, and the one-time permission request.
 */
package com.velveria.tdlink.tesilife.fragment;

import static com.velveria.tdlink.tesilife.Records.at;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.tdlink.tesilife.AppDriver;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.Records;

@RunWith(RobolectricTestRunner.class)
public class DataTabTest {

    /**
     * Runs both before and after each test, so a test starts with no records and leaves none
     * behind, whatever order the tests run in.
     */
    @Before
    @After
    public void emptyDatabase() {
        Records.clear();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.lv_record);
    }

    /** The record rows of the list as "value unit[ hct][ high|low]" (filler rows left out). */
    private static List<String> rows(Fragment page) {
        ListView list = list(page);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows whose value view is not visible are filler rows and are skipped, so the result
            // holds one string per record row only.
            if (row.findViewById(R.id.tv_value).getVisibility() == View.VISIBLE) {
                String hct = text(row, R.id.tv_hct_value);
                // High and low come from the resource the row background was created from:
                // analysis_block06 reads as high, analysis_block05 as low, and any other
                // background adds no mark.
                int background = shadowOf(row.findViewById(R.id.ll_bg).getBackground()).getCreatedFromResId();
                rows.add(text(row, R.id.tv_value) + " " + text(row, R.id.tv_unit) + (hct.isEmpty() ? "" : " " + hct)
                        + (background == R.drawable.analysis_block06 ? " high" : "")
                        + (background == R.drawable.analysis_block05 ? " low" : ""));
            }
        }
        return rows;
    }

    private static DialogFragment openRow(Fragment page, int position) {
        ListView list = list(page);
        // The position is also passed as the row id; idle() then lets the fragment transaction
        // started by the click run, so that the lookup by tag can find the dialog. The result is
        // null when no dialog was opened.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
        return (DialogFragment) page.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
    }

    @Test
    public void theListShowsTheToggledKindsNewestFirstAndKeepsTheChosenPeriod() {
        // Four glucose readings on days 0, 2, 3 and 4, a hematocrit at the same time as the day-0
        // glucose, and one record each of ketone, uric acid and cholesterol.
        Records.importRecords(Records.glucose(at(3, 9), 95, BloodGlucoseType.AC),
                Records.glucose(at(0, 9), 150, BloodGlucoseType.AC), Records.hct(at(0, 9), 42),
                Records.glucose(at(2, 14), 170, BloodGlucoseType.PC), Records.glucose(at(4, 22), 60, BloodGlucoseType.General),
                Records.ketone(at(1, 9), 30), Records.uricAcid(at(2, 10), 65), Records.cholesterol(at(4, 9), 180));
        MainActivity activity = AppDriver.start();
        Fragment data = AppDriver.openTab(activity, "TAB_DATA");
        // each reading against its slot's target: AC 70-130, PC 70-180, General 70-180
        assertEquals(Arrays.asList("150 mg/dL 42 high", "170 mg/dL", "95 mg/dL", "60 mg/dL low"), rows(data));

        AppDriver.click(data, R.id.tb_type2);
        AppDriver.click(data, R.id.tb_type5);
        // With ketone and uric acid on, the kinds merge by time: the PC glucose at day 2, 14:00
        // comes before the uric acid at day 2, 10:00. Cholesterol never appears because its toggle
        // is never clicked.
        assertEquals(Arrays.asList("150 mg/dL 42 high", "1.0 mmol/L high", "170 mg/dL", "386.6 µmol/L", "95 mg/dL",
                "60 mg/dL low"), rows(data));
        AppDriver.click(data, R.id.tb_type1);
        AppDriver.click(data, R.id.tb_type2);
        // A second click turns glucose and ketone off again, leaving uric acid alone.
        assertEquals(Arrays.asList("386.6 µmol/L"), rows(data));

        // The period chosen here is the one the Analysis tab and the next visit show.
        AppDriver.click(data, R.id.rb_day3);
        Fragment analysis = AppDriver.openTab(activity, "TAB_ANALYSIS");
        assertTrue(((RadioButton) analysis.getView().findViewById(R.id.rb_day3)).isChecked());
        data = AppDriver.openTab(activity, "TAB_DATA");
        assertTrue(((RadioButton) data.getView().findViewById(R.id.rb_day3)).isChecked());
        // the first toggled kind is the one kept: uric acid
        assertEquals(Arrays.asList("386.6 µmol/L"), rows(data));
    }

    @Test
    public void aNoteWrittenInTheRecordDialogIsKeptAndShownWhenTheRecordIsOpenedAgain() {
        Records.importRecords(Records.glucose(at(0, 9), 150, BloodGlucoseType.AC), Records.hct(at(0, 9), 42),
                Records.ketone(at(0, 8), 24));
        MainActivity activity = AppDriver.start();
        Fragment data = AppDriver.openTab(activity, "TAB_DATA");

        // A note saved on leaving the field leaves the units as the dialog opened them.
        AppDriver.click(data, R.id.tb_type2);
        // With ketone on, position 0 is the day-0 glucose at 9:00 and position 1 is the ketone
        // from 8:00 the same day.
        DialogFragment ketone = openRow(data, 1);
        EditText ketoneNote = (EditText) ketone.getView().findViewById(R.id.lv_notes);
        ketoneNote.requestFocus();
        ketoneNote.setText("fasting");
        // Losing focus is what saves the note here. The asserts check that the ketone still reads
        // 0.8 mmol/L afterwards and that its haemoglobin unit label is empty.
        ketoneNote.clearFocus();
        assertEquals("0.8 mmol/L", text(ketone.getView(), R.id.tv_value) + " " + text(ketone.getView(), R.id.tv_unit));
        assertEquals("", text(ketone.getView(), R.id.tv_hb_unit));
        AppDriver.click(ketone, R.id.iv_close);

        DialogFragment dialog = openRow(data, 0);
        assertEquals("150", text(dialog.getView(), R.id.tv_value));
        assertEquals("42", text(dialog.getView(), R.id.tv_hct));
        EditText note = (EditText) dialog.getView().findViewById(R.id.lv_notes);
        // The ketone's note must not show here, because each note belongs to one record and this
        // glucose has none yet.
        assertEquals("", note.getText().toString());
        note.requestFocus();
        note.setText("after a long walk");
        // The note field still has focus when close is clicked, so closing the dialog must save
        // the note too.
        AppDriver.click(dialog, R.id.iv_close);
        assertNull(data.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG"));
        ImageView noteIcon = (ImageView) list(data).getAdapter().getView(0, null, list(data)).findViewById(R.id.iv_note);
        // Once saved, the record's row shows the note icon, created from analysis_button012.
        assertEquals(R.drawable.analysis_button012, shadowOf(noteIcon.getDrawable()).getCreatedFromResId());

        AppDriver.openTab(activity, "TAB_HOME");
        data = AppDriver.openTab(activity, "TAB_DATA");
        dialog = openRow(data, 0);
        assertEquals("after a long walk", text(dialog.getView(), R.id.lv_notes));
    }

    @Test
    public void rebuildingTheScreenWithARecordOpenClosesItAndKeepsItsNote() {
        Records.importRecords(Records.glucose(at(0, 9), 150, BloodGlucoseType.AC));
        MainActivity activity = AppDriver.start();
        Fragment data = AppDriver.openTab(activity, "TAB_DATA");
        EditText note = (EditText) openRow(data, 0).getView().findViewById(R.id.lv_notes);
        note.requestFocus();
        // The note is typed, but its field never loses focus and close is never clicked before the
        // rebuild.
        note.setText("before lunch");

        activity = AppDriver.recreate(activity);
        data = AppDriver.page(activity);
        // The rebuild does not bring the dialog back, yet the note typed in it is there when the
        // row is opened again.
        assertNull(data.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG"));
        assertEquals("before lunch", text(openRow(data, 0).getView(), R.id.lv_notes));
    }

    @Test
    public void theDataTabAsksForThePermissionsOnceAndKeepsTheAnswer() {
        MainActivity activity = AppDriver.start();
        AppDriver.openTab(activity, "TAB_DATA");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // The first visit to the Data tab must ask for exactly these three permissions, in this
        // order.
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION }, asked);

        // The user grants them.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[] { PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // After the grant, needRequestPermission reads 2, and it still reads 2 after another visit
        // below.
        assertEquals(2, activity.needRequestPermission);

        AppDriver.openTab(activity, "TAB_HOME");
        AppDriver.openTab(activity, "TAB_DATA");
        // The same request object after a second visit means no new request was made once the
        // answer was known.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(2, activity.needRequestPermission);
    }
}
