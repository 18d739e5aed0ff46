package de.renrator.functions.subfunctions;

import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.utils.AntennaInformation;
import de.renrator.utils.UHF_Regions;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.reader.ReaderState;
import standin.reader.StandInReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static de.renrator.functions.subfunctions.ISO18000_6_v4Test.hex;
import static org.junit.Assert.*;

/** The v4 reader commands beyond reader information and EEPROM bytes, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class) // the library logs through android.util.Log
public class Reader_v4Test {

	private StandInReader reader;
	private ReaderErrorStatusTest.Link link;

	@Before
	public void setUp() throws Exception {
		String state = "hardware: A8 11\nantennas: 4 1\nuhf-region: 0\nspc-version: 0x23\n";
		reader = new StandInReader(ReaderState.load(new ByteArrayInputStream(state.getBytes(StandardCharsets.UTF_8))));
		link = new ReaderErrorStatusTest.Link(reader);
	}

	@Test
	public void uhfSettingsAreKept() throws Exception {
		assertTrue(Reader_v4.setQ(link, (byte) 7));
		assertEquals(7, Reader_v4.getQ(link));
		assertTrue(Reader_v4.setUhfSelectCommandPointer(link, (byte) 2, 0x000120));
		assertArrayEquals(hex("02000120"), Reader_v4.getUhfSelectCommandPointer(link));
		assertTrue(Reader_v4.setUhfRegion(link, UHF_Regions.China));
		assertEquals(UHF_Regions.China, Reader_v4.getUhfRegion(link));

		assertTrue(Reader_v4.setActiveAntenna(link, 300)); // 0x12C goes as two bytes
		AntennaInformation antennas = Reader_v4.getAntennaInformation(link);
		assertEquals(4, antennas.getNumberOfAntennas());
		assertEquals(0x12C, antennas.getSelectedAntennaMask());
		assertTrue(antennas.getIsAntennaSelected(8));
	}

	@Test
	public void parametersOutOfRangeAreRefusedBeforeSending() throws Exception {
		Call[] calls = {() -> Reader_v4.setQ(link, (byte) 11),
				() -> Reader_v4.eraseMPCMemory(link, 0, (byte) 3),
				() -> Reader_v4.writeMPCMemory(link, 0x7E, new byte[2]),
				() -> Reader_v4.readBytesEEPROM(link, 0, 0)};
		for (Call call : calls)
			try {
				call.run();
				fail("WrongParameterException expected");
			} catch (WrongParameterException expected) {
			}
		assertEquals(4, Reader_v4.getQ(link));
	}

	interface Call {
		Object run() throws Exception;
	}

	@Test
	public void dataMemoryWriteReadAndErase() throws Exception {
		assertTrue(Reader_v4.writeMPCMemory(link, 10, hex("010203")));
		assertArrayEquals(hex("010203"), Reader_v4.readMPCMemory(link, 10, (byte) 3));
		assertTrue(Reader_v4.eraseMPCMemory(link, 11, (byte) 1));
		assertArrayEquals(hex("010003"), Reader_v4.readMPCMemory(link, 10, (byte) 3));
		assertTrue(Reader_v4.eraseMPCMemory(link, 0, (byte) 2));
		assertArrayEquals(hex("000000"), Reader_v4.readMPCMemory(link, 10, (byte) 3));
	}

	@Test
	public void eepromDataAcrossBlocksAndCustomMemory() throws Exception {
		byte[] data = new byte[150];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i + 1);
		assertTrue(Reader_v4.writeBytesEEPROM(link, 100, data)); // 28 bytes at 100, 64 at 128, 58 at 192
		assertArrayEquals(data, Reader_v4.readBytesEEPROM(link, 100, 150));
		assertEquals(data[27], reader.state().eepromByte(127));

		try {
			Reader_v4.writeCustomMemory(link, new byte[64]); // custom memory: a length byte and at most 63 bytes
			fail("more than 63 bytes are refused");
		} catch (de.renrator.exceptions.MssException expected) {
		}
		reader.state().writeEeprom(0x800, new byte[]{64});
		try {
			Reader_v4.readCustomMemory(link);
			fail("a length byte above 63 is no custom memory");
		} catch (de.renrator.exceptions.MssException expected) {
		}
	}

	@Test
	public void settersAndQueriesOfTheReader() throws Exception {
		assertTrue(Reader_v4.setPower(link, (byte) 20, (byte) 25));
		assertTrue(Reader_v4.setBuzzer(link, (byte) 1, (byte) 5));
		assertTrue(Reader_v4.setLed(link, (byte) 1, (byte) 2));
		assertTrue(Reader_v4.setDisplay(link, (byte) 4, (byte) 0, "Hi".getBytes(StandardCharsets.US_ASCII)));
		assertTrue(Reader_v4.setDateTime(link, Calendar.getInstance()));
		assertTrue(Reader_v4.setVibrator(link, (byte) 0, (byte) 0));
		assertTrue(Reader_v4.setRFState(link, (byte) 1));
		assertEquals(0x23, Reader_v4.getSPCVersion(link));
		assertEquals("A8.11", Reader_v4.getHardwareInformation(link).getHwInfo()); // still answered beside the SPC version
		assertFalse(Reader_v4.checkLicense(link, hex("0102030405060708")));
	}

	@Test
	public void readerWithoutSpcModuleAnswersAnError() throws Exception {
		StandInReader plain = new StandInReader(ReaderState.load(new ByteArrayInputStream(new byte[0])));
		try {
			Reader_v4.getSPCVersion(new ReaderErrorStatusTest.Link(plain));
			fail("no SPC version without an SPC module");
		} catch (ReaderErrorException e) {
			assertEquals(1, e.getErrorNumber());
		}
	}
}
