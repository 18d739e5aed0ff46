package de.renrator.demosoft_2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.renrator.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/** The scan screen, started from the main screen's "Start Scan" with stored settings, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest
{
    private static final String READER = "reader-id: 654321\nhardware: A8 11\nfirmware: 02 05 1A\n";
    private ActivityController<ScanActivity> scan;

    @Before
    public void setUp()
    {
        Host.setUp(true);
    }

    @After
    public void tearDown()
    {
        if (scan != null)
            scan.pause().stop().destroy();
        Host.unplugAll();
    }

    static StandInReader reader(String lines) throws Exception
    {
        return new StandInReader(ReaderState.load(new ByteArrayInputStream((READER + lines).getBytes(StandardCharsets.UTF_8))));
    }

    /** Stores the settings as the settings screen does, clicks "Start Scan" on the main screen and opens what it starts. */
    private ScanActivity startScan(int portType, int interfaceType, long systemMask)
    {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.prefkey_porttype), portType)
                .putInt(app.getString(R.string.prefkey_interfacetype), interfaceType)
                .putInt(app.getString(R.string.prefkey_protocoltype), interfaceType == 868 ? 4 : 3)
                .putLong(app.getString(R.string.prefkey_systemmask), systemMask)
                .putString(app.getString(R.string.prefkey_portname), portType == 4 ? "USB" : "Reader")
                .putString(app.getString(R.string.prefkey_mac), portType == 4 ? "" : MAC)
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonStartScan).performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        scan = Robolectric.buildActivity(ScanActivity.class, started).setup();
        return scan.get();
    }

    static final String MAC = "00:11:22:33:44:55";

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and main looper run until the condition holds (at most 10 s). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            idle();
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Name and count of each listed tag, as "NAME=COUNT". */
    private static List<String> rows(ScanActivity a, int nameId, int countId)
    {
        List<String> rows = new ArrayList<>();
        ViewGroup list = a.findViewById(R.id.scan_linear_layoutScanRoot);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), nameId) + "=" + text(list.getChildAt(i), countId));
        return rows;
    }

    private static int count(ScanActivity a, int row, int countId)
    {
        ViewGroup list = a.findViewById(R.id.scan_linear_layoutScanRoot);
        return list.getChildCount() <= row ? 0 : Integer.parseInt(text(list.getChildAt(row), countId));
    }

    @Test
    public void hfScanListsEachTagOfTheMaskWithGrowingCounts() throws Exception
    {
        Host.plugUsb(reader("hf-tag: family=ISO15693 uid=A60F800115A004E0\n"
                + "hf-tag: family=ISO14443A uid=04112233445566\n"
                + "hf-tag: family=PICO uid=0102030405060708 memory=00000000000000000000000000200000\n"
                + "hf-tag: family=ISO14443B uid=1A2B3C4D\n"
                + "hf-tag: family=iID_L uid=11223344\n"
                + "uhf-tag: pc=3000 uii=E2E3 rssi=5501\n"));
        ScanActivity a = startScan(4, 1356, -1);
        waitFor("five tags", () -> rows(a, R.id.itemhf_name, R.id.itemhf_count).size() == 5);
        assertEquals("654321 - HW: A8.11 - FW: 02.05.1A", text(a.getWindow().getDecorView(), R.id.scan_textViewReaderInfo));
        waitFor("counts to grow", () -> count(a, 0, R.id.itemhf_count) > 2);
        List<String> names = new ArrayList<>();
        for (String row : rows(a, R.id.itemhf_name, R.id.itemhf_count))
            names.add(row.substring(0, row.indexOf('=')));
        assertTrue(names.containsAll(List.of("A6 0F 80 01 15 A0 04 E0", "04 11 22 33 44 55 66",
                "01 02 03 04 05 06 07 08", "1A 2B 3C 4D", "11 22 33 44")));
        assertEquals("5", text(a.getWindow().getDecorView(), R.id.scan_textViewCount));
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > 5);
        View blink = ((ViewGroup) a.findViewById(R.id.scan_linear_layoutScanRoot)).getChildAt(0).findViewById(R.id.itemhf_blink);
        System.out.println("BLINK " + blink.getAlpha() + " " + blink.getBackground());

        Spinner antennas = a.findViewById(R.id.scan_spinnerAntNumber);
        assertEquals(View.GONE, antennas.getVisibility());

        TextView pause = a.findViewById(R.id.scan_buttonPauseResume);
        pause.performClick();
        assertEquals(a.getString(R.string.scan_button_resume), pause.getText().toString());
        Thread.sleep(700);
        idle();
        int paused = count(a, 0, R.id.itemhf_count);
        Thread.sleep(700);
        idle();
        assertEquals(paused, count(a, 0, R.id.itemhf_count));
        a.findViewById(R.id.scan_buttonClear).performClick();
        assertEquals(0, rows(a, R.id.itemhf_name, R.id.itemhf_count).size());
        assertEquals("0", text(a.getWindow().getDecorView(), R.id.scan_textViewCount));
        pause.performClick();
        assertEquals(a.getString(R.string.scan_button_pause), pause.getText().toString());
        waitFor("the list to fill again", () -> rows(a, R.id.itemhf_name, R.id.itemhf_count).size() == 5);
    }
}
