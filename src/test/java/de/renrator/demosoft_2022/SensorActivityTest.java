package de.renrator.demosoft_2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.renrator.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/**
 * The sensor screen, started from MainActivity's "Start Sensor" with stored USB settings, reading the sensor tags
 * of the stand-in reader. Each sensor has two raw values, answered in turn; the expected values are worked out
 * by hand from the formulas in the code.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest
{
    /** 6-bit UIIs (HelperFunctions.fromASCII_To6bitASCII) of 25SQCMICSMH2000002 and 25SQCMICSMA1000003 */
    private static final String MH2 = "CB54D10CD2434CD232C30C30C3286082", MA1 = "CB54D10CD2434CD071C30C30C3386082";

    private ActivityController<SensorActivity> controller;
    private StandInReader reader;

    @After
    public void tearDown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        Host.unplugAll();
    }

    private SensorActivity start(int interfaceType, int protocolType, String state) throws IOException
    {
        Host.setUp(true);
        if (state != null)
            reader = Host.plugUsb(new StandInReader(ReaderState.load(state.startsWith("/")
                    ? getClass().getResourceAsStream(state) : new ByteArrayInputStream(state.getBytes(StandardCharsets.UTF_8)))));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString("portname", "USB").putInt("porttype", 4).putInt("interfacetype", interfaceType)
                .putInt("protocoltype", protocolType).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonStartSensor).performClick();
        controller = Robolectric.buildActivity(SensorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return controller.get();
    }

    private static String text(SensorActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the screen run until it lists this many measurements; returns the texts of the newest ones. */
    private static Set<String> rows(SensorActivity a, int count) throws InterruptedException
    {
        RecyclerView list = a.findViewById(R.id.sensor_recyclerView);
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() < count; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < count; i++)
        {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            String time = ((TextView) row.itemView.findViewById(R.id.item_timestamp)).getText().toString();
            assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
            rows.add(((TextView) row.itemView.findViewById(R.id.item_measurement)).getText().toString());
        }
        return rows;
    }

    /** The tag, its type, min and max, and the latest measurement: one of the two values. */
    private static void assertShows(SensorActivity a, String id, String type, String min, String max, String unit)
    {
        assertEquals(id, text(a, R.id.sensor_id));
        assertEquals(type, text(a, R.id.sensor_type));
        assertEquals(min, text(a, R.id.sensor_min));
        assertEquals(max, text(a, R.id.sensor_max));
        String shown = text(a, R.id.sensor_measurement);
        assertTrue(shown, shown.equals(min + unit) || shown.equals(max + unit));
    }

    /** HF, protocol 3: TELID 211 raw words 0x1900 and 0x1780, >> 4 at 0.0625 °C: 400 → 25.0, 376 → 23.5. */
    @Test
    public void hfTelidShowsBothMeasurements() throws Exception
    {
        SensorActivity a = start(1356, 3, "/standin/reader/sensor-reader.txt");
        assertEquals(Set.of("25°C ", "23.5°C "), rows(a, 2));
        assertEquals("123456 - HW: A8.11 - FW: 02.05.1A", text(a, R.id.sensor_textViewReaderInfo));
        assertShows(a, "123456", "TELID\u00AE 211 - Temperature transponder", "23.5", "25", "°C");
    }

    /**
     * UHF MC, readTemperature type 1: 0x065 → 25 + 1 × 0.25 = 25.25, cut to 25.2; 0x052 → 20 + 2 × 0.25 = 20.5;
     * the third value 0x0D0 → 52.0 is out of range on 868 MHz and not shown.
     */
    @Test
    public void uhfTemperatureShowsBothMeasurements() throws Exception
    {
        SensorActivity a = start(868, 4, "/standin/reader/sensor-reader.txt");
        assertEquals(Set.of("25.2°C ", "20.5°C "), rows(a, 3));
        assertShows(a, "25SQCMICSMC0000001", "TELID\u00AE 412 - Temperature transponder", "20.5", "25.2", "°C");
    }

    /**
     * UHF MH2: XPC extension 0C E0 → (224 - 128) × 0.161 = 15.456; user words 116.. start 01 00 01 00 (humidity) with
     * the floats 20 and 10: factor = 100 / (1 - 10 / 20) = 200, RH = (int) (200 - 200 / 20 × 15.456) = 45 %.
     */
    @Test
    public void uhfHumidityShowsRelativeHumidity() throws Exception
    {
        SensorActivity a = start(868, 4, "uhf-tag: pc=4300 xpc=80000CE0 uii=" + MH2 + " rssi=5501 antenna=1 user="
                + "00".repeat(232) + "01000100000000000000A04100002041\n");
        assertEquals(Set.of("45% "), rows(a, 1));
        assertShows(a, "25SQCMICSMH2000002", "TELID\u00AE 451 - Voltage transponder", "45", "45", "%");
    }

    /** MH2 whose user memory can't be read at first: the next rounds read it again, as in the test above. */
    @Test
    public void uhfHumidityReadsTheMemoryAgainAfterAFailedRead() throws Exception
    {
        SensorActivity a = start(868, 4, "uhf-tag: pc=4300 xpc=80000CE0 uii=" + MH2 + " rssi=5501 antenna=1\n");
        for (int i = 0; i < 500 && text(a, R.id.sensor_id).isEmpty(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(500);
        reader.state().tags("uhf-tag").get(0).attrs.put("user", "00".repeat(232) + "01000100000000000000A04100002041");
        assertEquals(Set.of("45% "), rows(a, 1));
    }

    /**
     * UHF MA1 (I/O dongle over direct commands): inputs 0x40 give channel 6 high, channel 4 low (1, 0);
     * inputs 0x10 give (0, 1). The first value is the measurement.
     */
    @Test
    public void uhfIoDongleShowsBothInputStates() throws Exception
    {
        SensorActivity a = start(868, 4, "uhf-tag: pc=4100 uii=" + MA1 + " rssi=5501 antenna=1\n"
                + "sensor-tag: kind=io tag=" + MA1 + " value=40\nsensor-tag: kind=io tag=" + MA1 + " value=10\n");
        assertEquals(Set.of("1 0 ", "0 1 "), rows(a, 2));
        assertShows(a, "25SQCMICSMA1000003", "TELID\u00AE 402 - I/O transponder", "0", "1", "");
    }

    /** No sensor tag in the field: the reader is shown, no tag and no measurement. */
    @Test
    public void noSensorTagShowsNothing() throws Exception
    {
        SensorActivity a = start(1356, 3, "reader-id: 42\nhardware: A8 11\nfirmware: 02 05 1A\n");
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("42 - HW: A8.11 - FW: 02.05.1A", text(a, R.id.sensor_textViewReaderInfo));
        assertEquals("", text(a, R.id.sensor_id));
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.sensor_recyclerView)).getAdapter().getItemCount());
    }

    /** No reader plugged in: the "Connection failed" dialog. */
    @Test
    public void noReaderShowsConnectionFailed() throws Exception
    {
        start(1356, 3, null);
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null)
            fail("no dialog");
        assertEquals("Connection failed", shadowOf(dialog).getTitle().toString());
    }
}
