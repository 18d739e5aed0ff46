/*
 * Each test builds a reader from READER plus its own lines and connects it through Host by USB,
 * classic Bluetooth or BLE. It then writes the settings, clicks Start Scan on MainActivity and
 * opens the ScanActivity intent that was started. The scan runs on the app's own threads, so the
 * checks go through waitFor, which idles the main looper until a condition holds or 30 s pass.
 * rows and count read a row's name and count views, whose ids differ between the HF and UHF
 * layouts. The field scan holds the open screen; close() and tearDown pause, stop and destroy it,
 * and tearDown also unplugs all readers.
 */
package de.renrator.demosoft_2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
    /**
     * The header every reader state starts with; the screen turns it into "654321 - HW: A8.11 -
     * FW: 02.05.1A".
     */
    private static final String READER = "reader-id: 654321\nhardware: A8 11\nfirmware: 02 05 1A\n";
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Null while no scan screen is open; close() clears it so tearDown does not destroy the same
     * screen twice.
     */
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

    private static StandInReader reader(String lines) throws Exception
    {
        // Appends the test's lines to the header and loads the whole text, encoded as UTF-8, as
        // one reader state.
        return new StandInReader(ReaderState.load(new ByteArrayInputStream((READER + lines).getBytes(StandardCharsets.UTF_8))));
    }

    /** Stores the settings as the settings screen does, clicks "Start Scan" on the main screen and opens what it starts. */
    private ScanActivity startScan(int portType, int interfaceType, long systemMask)
    {
        Context app = RuntimeEnvironment.getApplication();
        // Protocol type follows the interface type: 4 for 868 and 3 for anything else. The port
        // name is "USB" only for port type 4, and only port types 5 and 6 get the MAC. commit()
        // writes at once, so MainActivity reads these values.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.prefkey_porttype), portType)
                .putInt(app.getString(R.string.prefkey_interfacetype), interfaceType)
                .putInt(app.getString(R.string.prefkey_protocoltype), interfaceType == 868 ? 4 : 3)
                .putLong(app.getString(R.string.prefkey_systemmask), systemMask)
                .putString(app.getString(R.string.prefkey_portname), portType == 4 ? "USB" : "Reader")
                .putString(app.getString(R.string.prefkey_mac), portType == 5 || portType == 6 ? MAC : "")
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonStartScan).performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Going through MainActivity also checks that Start Scan accepts these settings and opens
        // the scan screen, not a dialog or the settings screen.
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        // The scan screen is built from the very intent MainActivity started, as the system would
        // build it.
        scan = Robolectric.buildActivity(ScanActivity.class, started).setup();
        return scan.get();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and main looper run until the condition holds (at most 30 s). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms against a wall-clock deadline; each pass idles the looper first, so
        // views the scan thread updated through the main thread are current when the condition is
        // read.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            idle();
            if (condition.getAsBoolean())
                return;
        }
        // A condition that never holds fails the test with its description instead of hanging it.
        throw new AssertionError("timed out waiting for " + what);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The name of each listed tag. */
    private static List<String> rows(ScanActivity a, int nameId)
    {
        List<String> rows = new ArrayList<>();
        ViewGroup list = a.findViewById(R.id.scan_linear_layoutScanRoot);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), nameId));
        return rows;
    }

    private static int count(ScanActivity a, int row, int countId)
    {
        ViewGroup list = a.findViewById(R.id.scan_linear_layoutScanRoot);
        // A row that does not exist yet counts as 0, so waiting on a count also works before the
        // list has filled.
        return list.getChildCount() <= row ? 0 : Integer.parseInt(text(list.getChildAt(row), countId));
    }

    @Test
    public void hfScanListsTheTagsOfTheFirstFamilyFoundWithGrowingCountsPausesClearsAndFollowsTheMask() throws Exception
    {
        Host.plugUsb(reader("hf-tag: family=ISO15693 uid=A60F800115A004E0\n"
                + "hf-tag: family=ISO15693 uid=11223344556604E0\n"
                + "hf-tag: family=ISO14443A uid=04112233445566\n")); // identify returns the first family found
        // USB, HF, and mask -1, with every bit set.
        ScanActivity a = startScan(4, 1356, -1);
        waitFor("two tags", () -> rows(a, R.id.itemhf_name).size() == 2);
        View screen = a.getWindow().getDecorView();
        assertEquals("654321 - HW: A8.11 - FW: 02.05.1A", text(screen, R.id.scan_textViewReaderInfo));
        // A count above 2 shows that the same tag is counted again on each scan round instead of
        // being listed twice.
        waitFor("counts to grow", () -> count(a, 0, R.id.itemhf_count) > 2);
        assertTrue(rows(a, R.id.itemhf_name).containsAll(List.of("A6 0F 80 01 15 A0 04 E0", "11 22 33 44 55 66 04 E0")));
        // The total shows the number of distinct tags, 2, however often each tag was read.
        assertEquals("2", text(screen, R.id.scan_textViewCount));
        // More tones than listed tags means a tone plays after a tag's first sighting too.
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > 2);
        View row = ((ViewGroup) a.findViewById(R.id.scan_linear_layoutScanRoot)).getChildAt(0);
        assertEquals(0.5f, row.findViewById(R.id.itemhf_blink).getAlpha(), 0.01f); // it blinked
        // An HF scan has no antenna choice.
        assertEquals(View.GONE, a.findViewById(R.id.scan_spinnerAntNumber).getVisibility());

        TextView pause = a.findViewById(R.id.scan_buttonPauseResume);
        // After Pause, two 700 ms waits with the looper idled between them must show the same
        // count, so no reads are taken while paused.
        pause.performClick();
        assertEquals(a.getString(R.string.scan_button_resume), pause.getText().toString());
        Thread.sleep(700);
        idle();
        int paused = count(a, 0, R.id.itemhf_count);
        Thread.sleep(700);
        idle();
        assertEquals(paused, count(a, 0, R.id.itemhf_count));
        // Clear works while paused; on resume the same two tags fill the list again.
        a.findViewById(R.id.scan_buttonClear).performClick();
        assertEquals(0, rows(a, R.id.itemhf_name).size());
        assertEquals("0", text(screen, R.id.scan_textViewCount));
        pause.performClick();
        assertEquals(a.getString(R.string.scan_button_pause), pause.getText().toString());
        waitFor("the list to fill again", () -> rows(a, R.id.itemhf_name).size() == 2);
        // The first screen is closed before the second scan starts, so one screen at a time talks
        // to the reader.
        close();

        // Mask 256 leaves only the ISO 14443A tag, which the full mask never showed.
        ScanActivity b = startScan(4, 1356, 256); // ISO 14443A only
        waitFor("the ISO 14443A tag", () -> count(b, 0, R.id.itemhf_count) > 1);
        assertEquals(List.of("04 11 22 33 44 55 66"), rows(b, R.id.itemhf_name));
    }

    @Test
    public void uhfScanShowsTagsPerAntennaAndScansTheChosenAntennaOnly() throws Exception
    {
        StandInReader reader = Host.plugUsb(reader("antennas: 2 3\n"
                + "uhf-tag: pc=3000 uii=E2E3E4E5E6E7E8E9EAEBECED rssi=5501 antenna=1\n"
                + "uhf-tag: pc=3000 uii=300833B2DDD9014000000001 rssi=00FE0C antenna=2\n"));
        ScanActivity a = startScan(4, 868, 1);
        waitFor("both tags", () -> rows(a, R.id.itemuhf_name).size() == 2);
        Spinner antennas = a.findViewById(R.id.scan_spinnerAntNumber);
        assertEquals(View.VISIBLE, antennas.getVisibility());
        // For two antennas the spinner holds three entries: both antennas first, then one entry
        // for each antenna.
        assertEquals(3, antennas.getCount());
        assertEquals("< Antenna 1 & 2 >", antennas.getItemAtPosition(0));
        assertEquals("Antenna 2", antennas.getItemAtPosition(2));
        waitFor("counts to grow", () -> count(a, 0, R.id.itemuhf_count) > 1 && count(a, 1, R.id.itemuhf_count) > 1);
        ViewGroup list = a.findViewById(R.id.scan_linear_layoutScanRoot);
        for (int i = 0; i < 2; i++)
        {
            View row = list.getChildAt(i);
            boolean first = text(row, R.id.itemuhf_name).equals("E2 E3 E4 E5 E6 E7 E8 E9 EA EB EC ED");
            // Each row marks the antenna that read its tag and hides the other antenna's marker.
            assertEquals(first ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.itemuhf_ant1).getVisibility());
            assertEquals(first ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.itemuhf_ant2).getVisibility());
            // The tag on antenna 2 shows -50.0dBm; the other tag's RSSI is only checked for its
            // unit.
            if (!first)
                assertEquals("-50.0dBm", text(row, R.id.itemuhf_rssi));
            else
                assertTrue(text(row, R.id.itemuhf_rssi).endsWith("dBm"));
        }

        // The scan is paused while the antenna changes and the list is cleared, so reads taken
        // through both antennas do not refill the list before the new choice applies.
        a.findViewById(R.id.scan_buttonPauseResume).performClick();
        antennas.setSelection(2);
        idle();
        a.findViewById(R.id.scan_buttonClear).performClick();
        a.findViewById(R.id.scan_buttonPauseResume).performClick();
        // A count above 3 after the clear shows several rounds ran with the new choice.
        waitFor("the tag on antenna 2", () -> count(a, 0, R.id.itemuhf_count) > 3);
        assertEquals(List.of("30 08 33 B2 DD D9 01 40 00 00 00 01"), rows(a, R.id.itemuhf_name));
        // The choice reached the reader: "Antenna 2" sets the reader's antenna mask to 2.
        assertEquals(2, reader.state().antennaMask);
    }

    @Test
    public void triggerScriptListsTheDataTheReaderPushes() throws Exception
    {
        // Mode byte 0x1E is set to 01, with script name bytes at 0x1270, so the reader reports a
        // script as active and the screen lists the data the reader sends.
        Host.plugUsb(reader("eeprom: 0x001E 01\neeprom: 0x1270 53 43 41 4E 74 72 69 67\n"
                + "hf-tag: family=ISO15693 uid=A60F800115A004E0\nhf-tag: family=ISO14443A uid=04112233445566\n"));
        ScanActivity a = startScan(4, 1356, 1);
        waitFor("the pushed tags", () -> rows(a, R.id.itemhf_name).size() == 2 && count(a, 1, R.id.itemhf_count) > 1);
        // Pushed data is listed as it arrives, without the spaces the polled rows put between
        // bytes, and in the order given.
        assertEquals(List.of("A60F800115A004E0", "04112233445566"), rows(a, R.id.itemhf_name));
    }

    @Test
    public void withoutReaderConnectionFailedOffersRetrySearchNewAndExit() throws Exception
    {
        // No reader is plugged in, so connecting fails and RETRY fails again, which shows the
        // dialog a second time.
        ScanActivity a = startScan(4, 1356, 1);
        click(failedDialog(), AlertDialog.BUTTON_POSITIVE); // RETRY: no reader yet
        click(failedDialog(), AlertDialog.BUTTON_NEGATIVE); // EXIT
        assertTrue(a.isFinishing());
        close();

        ScanActivity b = startScan(4, 1356, 1);
        click(failedDialog(), AlertDialog.BUTTON_NEUTRAL); // SEARCH NEW
        assertEquals(ConnectionSettingsActivity.class.getName(),
                shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // A reader is plugged in while the settings screen is open; restarting the scan screen, as
        // when the user comes back, must connect and show the reader info.
        Host.plugUsb(reader(""));
        scan.pause().stop().restart().resume(); // back from the settings
        waitFor("the reader info", () -> !text(b.getWindow().getDecorView(), R.id.scan_textViewReaderInfo).isEmpty());
    }

    @Test
    public void scanGoesOnAfterStopAndStartWhileTheOldScanEnds() throws Exception
    {
        Host.plugUsb(reader("uhf-tag: pc=3000 uii=E2E3E4E5E6E7E8E9EAEBECED rssi=5501\n"));
        ScanActivity a = startScan(4, 868, 1); // UHF: the scan thread waits 200 ms between reads
        waitFor("the tag", () -> count(a, 0, R.id.itemuhf_count) > 1);
        // Stop and restart can fall inside the old scan's 200 ms wait; the count must still grow
        // by more than 2 afterwards, so the new scan runs after the old one ends.
        scan.pause().stop().restart().resume();
        // The count is taken after the restart, so only reads by the new scan can pass the check
        // below.
        int seen = count(a, 0, R.id.itemuhf_count);
        waitFor("the count to grow again", () -> count(a, 0, R.id.itemuhf_count) > seen + 2);
    }

    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        idle();
    }

    private static AlertDialog failedDialog() throws InterruptedException
    {
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection failed", shadowOf(dialog).getTitle().toString());
        // The reset makes the next failedDialog wait for a new dialog instead of returning this
        // one again.
        ShadowDialog.reset();
        return dialog;
    }

    @Test
    public void scansOverClassicBluetoothAndBleAndResetsTheReaderOnClose() throws Exception
    {
        // a script that is not the scan trigger runs; com mode bit 1 asks for a soft reset on close over Bluetooth
        String script = "eeprom: 0x000C 02\neeprom: 0x001E 01\neeprom: 0x1270 4F 54 48 45 52\n";
        StandInReader classic = reader(script + "uhf-tag: pc=3000 uii=E2E3E4E5E6E7E8E9EAEBECED rssi=5501\n");
        Host.pairBluetooth("Reader", MAC, classic);
        // Classic Bluetooth (port type 6) with the UHF interface type 868.
        ScanActivity a = startScan(6, 868, 1);
        waitFor("the UHF tag", () -> count(a, 0, R.id.itemuhf_count) > 1);
        assertEquals(List.of("E2 E3 E4 E5 E6 E7 E8 E9 EA EB EC ED"), rows(a, R.id.itemuhf_name));
        View row = ((ViewGroup) a.findViewById(R.id.scan_linear_layoutScanRoot)).getChildAt(0);
        // With no antennas line the reader has one antenna, and the row layout has no antenna
        // markers.
        assertNull(row.findViewById(R.id.itemuhf_ant1)); // the one-antenna layout
        assertFalse(classic.state().scriptRunning); // stopped on connect
        close();
        // The soft reset after close restarts the script; it happens after the screen is gone, so
        // the test waits for it.
        waitFor("the soft reset", () -> classic.state().scriptRunning);
        // The classic reader is removed before the BLE one is paired under the same MAC.
        Host.unplugAll();

        StandInReader reader = reader("hf-tag: family=ISO15693 uid=A60F800115A004E0\n");
        Host.pairBle("iID Reader PRO 1234", MAC, reader);
        // BLE (port type 5) with the HF interface type 1356.
        ScanActivity b = startScan(5, 1356, 1);
        waitFor("the HF tag over BLE", () -> count(b, 0, R.id.itemhf_count) > 1);
        assertEquals(List.of("A6 0F 80 01 15 A0 04 E0"), rows(b, R.id.itemhf_name));
        close();
    }

    private void close()
    {
        // Destroys the open screen and clears the field, so tearDown finds nothing left to close.
        scan.pause().stop().destroy();
        scan = null;
    }
}
