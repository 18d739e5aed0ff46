package de.renrator.demosoft_2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsActivityTest
{
    @Test
    public void saveStoresUsbAndHfWithSystemMask()
    {
        ConnectionSettingsActivity activity = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.settings_spinnerSystemMask)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        View save = activity.findViewById(R.id.settings_buttonSave);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        assertEquals(4, prefs.getInt(activity.getString(R.string.prefkey_porttype), -1));
        assertEquals("USB", prefs.getString(activity.getString(R.string.prefkey_portname), ""));
        assertEquals(1356, prefs.getInt(activity.getString(R.string.prefkey_interfacetype), -1));
        assertEquals(256L, prefs.getLong(activity.getString(R.string.prefkey_systemmask), -1L));
        assertTrue(activity.isFinishing());
    }
}
