/*
 * Exercises MainActivity's start-up and button flows under Robolectric, with settings written
 * straight into the preference file. The checks cover the last-used device label, the
 * Bluetooth-enable request and when it is repeated, and the version dialog. They also cover the
 * path from Start Scan through the settings screen to ScanActivity, the permission dialog that
 * leads to the app's details settings, and settings taken from an NDEF launch intent. prefs() and
 * store() use the same file the app reads, and Host prepares the platform in each test that needs
 * it.
 */
package de.renrator.demosoft_2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.renrator.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Opens the file named by preference_file_key, the one the activities read and write.
     */
    private static SharedPreferences prefs()
    {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private static void store(String name, int portType)
    {
        // Uses the keys "portname", "porttype" and "interfacetype" as literal strings, so the
        // checks only pass while they equal the prefkey_ resource values the app reads; interface
        // type is always 1356 here.
        prefs().edit().putString("portname", name).putInt("porttype", portType).putInt("interfacetype", 1356).commit();
    }

    @Test
    public void mainScreenShowsLastDeviceAndWaitsForBluetooth()
    {
        Host.setUp(true);
        // With the adapter off, the screen must keep Start Scan disabled and ask the system to
        // enable Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        store("iID reader", 6);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        assertEquals("Last used: iID reader", ((TextView) activity.findViewById(R.id.textView_LastDeviceName)).getText().toString());
        assertFalse(activity.findViewById(R.id.buttonStartScan).isEnabled());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        main.pause().resume(); // the user declines: asked again only after the screen was left
        // getNextStartedActivity removes each intent it returns, so null means the resume started
        // nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
        main.pause().stop().restart().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void infoShowsVersion()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonInfo).performClick();
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_version);
        assertEquals("Version: 1.0", version.getText().toString());
    }

    @Test
    public void scanWithoutSettingsOpensSettingsAndRetries()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, Start Scan asks for settings in a dialog whose positive button is
        // SETTINGS.
        activity.findViewById(R.id.buttonStartScan).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SETTINGS", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConnectionSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings are stored before the result arrives, so the retry on return finds them and
        // starts ScanActivity; result code 0 and no data are passed back.
        store("USB", 4);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedBluetoothPermissionsOfferSettings()
    {
        Host.setUp(false);
        // A stored port type 5 reader, with Host set up as false, makes the screen ask for
        // permissions at start-up; answerPermissions denies them and returns true here.
        store("iID PRO 1", 5);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.answerPermissions(activity, false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button leads to the app's page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void ndefLaunchStoresSettings()
    {
        Host.setUp(true);
        // Nothing is stored beforehand, so every value checked below comes from the NDEF payload;
        // the toast puts a fixed text and the reader name on two lines.
        Intent intent = Host.ndefIntent("25SQCMICSUP1E240");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs whatever the launch posted to the main looper before the stored values and the
        // toast are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs().getInt("porttype", -1));
        assertEquals(868, prefs().getInt("interfacetype", -1));
        assertEquals(4, prefs().getInt("protocoltype", -1));
        assertEquals("iID POCKET PRO 7920", prefs().getString("portname", ""));
        assertEquals("Settings load from NDEF contents\niID POCKET PRO 7920", ShadowToast.getTextOfLatestToast());
    }
}
