package de.renrator.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.host.Host;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderModesEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/** RFIDFunctions with protocol 3 on USB against the stand-in reader: the tag and reader calls a caller makes. */
@RunWith(RobolectricTestRunner.class)
public class RFIDFunctions3000Test
{
    static final String ISO15693 = "hf-tag: family=ISO15693 uid=A60F800115A004E0 block-size=4 memory=00112233445566778899AABBCCDDEEFF\n";
    static final String ULTRALIGHT = "hf-tag: family=ISO14443A uid=04112233445566 sak=0 memory=" + "00".repeat(16) + "A0A1A2A3A4A5A6A7\n";

    private StandInReader reader;
    private RFIDFunctions functions;

    @Before
    public void setUp()
    {
        Host.setUp(true);
        GlobalFunctionsParameters.setSystemMask(0xDEF);
        GlobalFunctionsParameters.setInterfaceType(1356);
    }

    @After
    public void tearDown()
    {
        if (functions != null)
            functions.terminate();
        Host.unplugAll();
    }

    private RFIDFunctions connect(String state) throws Exception
    {
        reader = Host.plugUsb(new StandInReader(ReaderState.load(new ByteArrayInputStream(
                ("reader-id: 7\nhardware: A8 11\nfirmware: 02 05 1A\n" + state).getBytes(StandardCharsets.UTF_8)))));
        functions = new RFIDFunctions(RuntimeEnvironment.getApplication(), 4);
        functions.setProtocolType(3);
        functions.setPortName("");
        functions.initialize();
        for (int i = 0; i < 300 && !functions.isConnected(); i++)
            Thread.sleep(10);
        assertTrue(functions.isConnected());
        return functions;
    }

    @Test
    public void identifyFindsTheTagInTheFieldAndNullWithoutOne() throws Exception
    {
        connect(ISO15693);
        assertArrayEquals(HelperFunctions.hexStrToBytes("A60F800115A004E0"), functions.identify());
        reader.state().tags.clear();
        assertNull(functions.identify());
    }

    @Test
    public void writeThenReadGivesTheWrittenBytes() throws Exception
    {
        connect(ISO15693);
        byte[] uid = functions.identify();
        byte[] data = {1, 2, 3, 4, 5};
        assertTrue(functions.writeBytes(uid, 6, data, false));
        assertArrayEquals(data, functions.readBytes(uid, 6, 5));
        assertArrayEquals(HelperFunctions.hexStrToBytes("0011223344550102030405BBCCDDEEFF"), functions.readBytes(uid, 0, 16));
    }
}
