package de.renrator.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/** RFIDFunctions.getSensorData and the UHF temperature rules against the stand-in reader on USB. */
@RunWith(RobolectricTestRunner.class)
public class RFIDFunctionsSensorTest
{
    /** 6-bit UII of 25SQCMICSMC0000001 */
    private static final String MC = "CB54D10CD2434CD0F0C30C30C3186082";

    private RFIDFunctions functions;
    private StandInReader reader;

    @After
    public void tearDown()
    {
        functions.terminate();
        Host.unplugAll();
    }

    private void connect(int interfaceType, int protocolType, String state) throws Exception
    {
        Host.setUp(true);
        reader = Host.plugUsb(new StandInReader(ReaderState.load(new ByteArrayInputStream(state.getBytes(StandardCharsets.UTF_8)))));
        functions = new RFIDFunctions(RuntimeEnvironment.getApplication(), 4);
        functions.setInterfaceType(interfaceType);
        functions.setProtocolType(protocolType);
        functions.setPortName("");
        functions.initialize();
        for (int i = 0; i < 500 && !functions.isConnected(); i++)
            Thread.sleep(10);
    }

    /**
     * TELID 243 (product 0x24 version 0x31), values 04 01: the calibration block is a T243Calibration,
     * Pmin 0, Pmax 4 bar, Tmin -10 °C. p = 1000 × (0x6000 - 16384) × 4 / 32768 = 1000 mbar;
     * T = ((0x2000 >> 4) - 24) × 0.05 - 10 = 488 × 0.05 - 10 = 14.4 °C. With no sensor in the field: null.
     */
    @Test
    public void hfGetSensorDataReadsTelidWithItsCalibration() throws Exception
    {
        connect(1356, 3, "sensor-tag: kind=telid tag=000001E24000000000002431000019 value=040160002000"
                + " calibration=0000000040800000C1200000\n");
        TELIDSensorInfo info = functions.getSensorData(0xFC);
        assertEquals("123456", info.getSerialNumber());
        assertEquals("TELID\u00AE 243 - Pressure transponder", info.getTELIDDescription());
        assertArrayEquals(new double[]{1000, 14.4}, info.getSensorValues(), 1e-9);
        assertArrayEquals(new String[]{"mbar", "°C"}, info.getSensorUnits());
        reader.state().tags.clear();
        assertNull(functions.getSensorData(0xFC));
    }

    /** UHF: the tag found by the inventory, its raw word 0x0065 read as type 1: 25 + 1 × 0.25 = 25.25, cut to 25.2 °C. */
    @Test
    public void uhfGetSensorDataReadsTemperatureOfTheTagFound() throws Exception
    {
        connect(868, 4, "uhf-tag: pc=4100 uii=" + MC + " rssi=5501 antenna=1\nsensor-tag: kind=temperature tag=" + MC + " value=0065\n");
        TELIDSensorInfo info = functions.getSensorData(1);
        assertEquals("TELID\u00AE 412 - Temperature transponder", info.getTELIDDescription());
        assertArrayEquals(new String[]{"T = "}, info.getSensorSymbols());
        assertArrayEquals(new double[]{25.2}, info.getSensorValues(), 1e-9);
    }

    /** The raw-word rules of the four temperature sensor types, cut to one decimal. */
    @Test
    public void readTemperatureRulesOfEachType() throws Exception
    {
        connect(868, 4, "sensor-tag: kind=temperature tag=" + MC + " value=0000\n");
        ReaderState.Tag sensor = reader.state().tags.get(0);
        String[][] cases = {
                {"1", "01FC", "-1.0"},  // 9-bit two's complement, negative: magnitude 4 quarters
                {"2", "01F4", "0.7"},   // 500 × 0.18 - 89.3
                {"3", "FF80", "-0.5"},  // 12 bits: 0x7F8 - 2048 = -8 steps of 0.0625
                {"4", "0321", "6.2"},   // 13 bits, extended flag set: 0x321 >> 3 = 100 × 0.0625 = 6.25
        };
        for (String[] c : cases)
        {
            sensor.attrs.put("value", c[1]);
            TELIDSensorInfo info = ISO18000_6_v4.readTemperature(functions.getCommunicationHandle(), Byte.parseByte(c[0]), ReaderState.hex(MC));
            assertArrayEquals(c[1], new double[]{Double.parseDouble(c[2])}, info.getSensorValues(), 1e-9);
        }
        sensor.attrs.put("value", "8000"); // type 1 measurement error bit
        assertThrows(WrongParameterException.class, () -> ISO18000_6_v4.readTemperature(functions.getCommunicationHandle(), (byte) 1, ReaderState.hex(MC)));
        sensor.attrs.put("value", "0191"); // type 3 asked, extended answered
        assertThrows(WrongParameterException.class, () -> ISO18000_6_v4.readTemperature(functions.getCommunicationHandle(), (byte) 3, ReaderState.hex(MC)));
    }
}
