/*
 * Drives ConnectionSettingsActivity under Robolectric and checks what its Save button writes to
 * the shared preference file, and when Save is shown at all. Without Host.setUp the choice saved
 * is USB, and spinner position 2 of the system mask stores 256. A mask that is already stored
 * comes back selected when the screen is reopened. In the Bluetooth case Host pairs one reader and
 * advertises another over BLE, and the test checks both list rows and the settings stored after
 * picking the scanned reader. tearDown runs Host.unplugAll so each test starts without readers.
 */
package de.renrator.demosoft_2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.renrator.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsActivityTest
{
    @Test
    public void saveStoresUsbAndHfWithSystemMask()
    {
        // setup() runs the activity up to resumed, so the views and the stored settings are in
        // place before the spinner is changed.
        ConnectionSettingsActivity activity = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.settings_spinnerSystemMask)).setSelection(2);
        // The spinner reports a new selection through posted work, so the main looper must idle
        // before Save's visibility reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        View save = activity.findViewById(R.id.settings_buttonSave);
        // Save is shown once the selection differs from what is stored; the reopen test sees it
        // hidden when nothing changed.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // USB is stored as port type 4 under the name "USB" with interface type 1356, and
        // selection 2 becomes the mask 256.
        assertEquals(4, prefs.getInt(activity.getString(R.string.prefkey_porttype), -1));
        assertEquals("USB", prefs.getString(activity.getString(R.string.prefkey_portname), ""));
        assertEquals(1356, prefs.getInt(activity.getString(R.string.prefkey_interfacetype), -1));
        assertEquals(256L, prefs.getLong(activity.getString(R.string.prefkey_systemmask), -1L));
        // Save also closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allSupportedMaskStaysChosenWhenReopened()
    {
        // Position 0 is the all-supported entry; saving it and reopening must select position 0
        // again.
        ConnectionSettingsActivity first = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        ((Spinner) first.findViewById(R.id.settings_spinnerSystemMask)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        first.findViewById(R.id.settings_buttonSave).performClick();
        // The new activity reads the same preference file, which still holds what the first one
        // saved.
        ConnectionSettingsActivity again = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((Spinner) again.findViewById(R.id.settings_spinnerSystemMask)).getSelectedItemPosition());
        // Save is hidden because the reopened screen shows exactly the stored choice.
        assertEquals(View.GONE, again.findViewById(R.id.settings_buttonSave).getVisibility());
    }

    @After
    public void tearDown()
    {
        // Removes any reader Host paired or advertised, so no test sees another's devices.
        Host.unplugAll();
    }

    /**
     * With the paired reader stored, it is listed and chosen, and Save stays hidden; a reader the BLE scan finds is
     * listed beside it, and choosing it shows Save, which stores it (an "iID … PRO" name is port type 5).
     */
    @Test
    public void bluetoothListsPairedAndScannedReadersAndSavesTheChosenOne()
    {
        Host.setUp(true);
        Host.pairBluetooth("iID reader", "00:11:22:33:44:55", StandInReader.fromDefaultFile());
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Stores the paired reader as the current choice: port type 6, its name and MAC, interface
        // type 1356 and mask 1; commit() writes at once, so the activity built next reads these
        // values.
        prefs.edit().putInt(app.getString(R.string.prefkey_porttype), 6)
                .putString(app.getString(R.string.prefkey_portname), "iID reader")
                .putString(app.getString(R.string.prefkey_mac), "00:11:22:33:44:55")
                .putInt(app.getString(R.string.prefkey_interfacetype), 1356)
                .putLong(app.getString(R.string.prefkey_systemmask), 1L).commit();
        ConnectionSettingsActivity activity = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        // The BLE reader is advertised only after the screen is up, so its row must come from the
        // scan the screen runs; idle delivers the result to the list.
        Host.advertiseBle("iID HF PRO 1234", "00:11:22:33:44:66", -60, StandInReader.fromDefaultFile());
        shadowOf(Looper.getMainLooper()).idle();
        View save = activity.findViewById(R.id.settings_buttonSave);
        // The stored paired reader is the selected one, so nothing is changed yet and Save stays
        // hidden.
        assertEquals(View.GONE, save.getVisibility());

        RecyclerView list = activity.findViewById(R.id.settings_recyclerBtDevices);
        // A manual measure and layout give the RecyclerView view holders for both rows;
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // The paired reader's row shows no RSSI, so trim() drops the trailing space; the scanned
        // row ends with its RSSI, -60.
        String[] rows = {"iID reader 00:11:22:33:44:55", "iID HF PRO 1234 00:11:22:33:44:66 -60"};
        assertEquals(rows.length, list.getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++)
        {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String shown = ((TextView) row.findViewById(R.id.bleDevice_TextName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.bleDevice_TextMac)).getText() + " "
                    + ((TextView) row.findViewById(R.id.bleDevice_TextRssi)).getText();
            assertEquals(rows[i], shown.trim());
        }
        // Picking the scanned row changes the choice, which makes Save visible.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // Port type goes from 6 to 5, and name and MAC now hold the scanned reader's values in
        // place of the paired one's.
        assertEquals(5, prefs.getInt(app.getString(R.string.prefkey_porttype), -1));
        assertEquals("iID HF PRO 1234", prefs.getString(app.getString(R.string.prefkey_portname), ""));
        assertEquals("00:11:22:33:44:66", prefs.getString(app.getString(R.string.prefkey_mac), ""));
        assertTrue(activity.isFinishing());
    }
}
