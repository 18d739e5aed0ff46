package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocols.ProtocolFunctions;
import org.junit.Test;
import standin.reader.ReaderState;
import standin.reader.StandInReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static standin.reader.StandInReader.NO_TAG;
import static standin.reader.StandInReader.status;

/** The reader's status byte as the command classes turn it into results and exceptions. */
public class ReaderErrorStatusTest {

	/** A link straight to a stand-in reader (none: nothing answers), sequencing and parsing as the transport does. */
	static final class Link implements CommunicationInterface {
		private final StandInReader reader;
		private final ByteArrayOutputStream in = new ByteArrayOutputStream();

		Link(StandInReader reader) {
			this.reader = reader;
			if (reader != null)
				reader.setOutput(b -> in.write(b, 0, b.length));
		}

		public byte[] sendAndReceive(byte[] out, boolean bt, boolean clear, int timeout) {
			in.reset();
			byte[] data = ProtocolFunctions.getSeqNumUpdatedCmd(out.clone(), bt);
			if (reader != null)
				reader.receive(data);
			byte[] a = in.toByteArray();
			try {
				return ProtocolFunctions.getAnswerBytes(a, a.length, out[0] != 1 && out[0] != 2, false);
			} catch (MssException e) {
				return null;
			}
		}

		public byte[] sendAndReceive(byte[] out, boolean bt, boolean clear) {
			return sendAndReceive(out, bt, clear, 1000);
		}

		public void sendOnly(byte[] out, boolean bt) { sendAndReceive(out, bt, false); }
		public byte[] receiveOnly(boolean clear) { return null; }
		public boolean isBtInterface() { return false; }
		public int getPortType() { return 4; }
		public void connect(String portName) { }
		public void disconnect() { }
		public boolean isConnected() { return true; }
		public boolean isConnecting() { return false; }
		public int getTimeout() { return 1000; }
		public void setTimeout(int timeout) { }
		public boolean isDTR() { return false; }
		public void setDTR() { }
		public void clearDTR() { }
		public boolean isRTS() { return false; }
		public void setRTS() { }
		public void clearRTS() { }
		public int getBaudrate() { return 115200; }
		public void setBaudrate(int baudrate) { }
		public boolean getDisableProtocolCheck() { return false; }
		public void setDisableProtocolCheck(boolean disable) { }
	}

	private static StandInReader reader() throws Exception {
		String state = "reader-id: 4252161\nhardware: A8 11\nfirmware: 02 05 1A\neeprom: 0x001E 07\n";
		return new StandInReader(ReaderState.load(new ByteArrayInputStream(state.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void nonZeroStatusRaisesReaderErrorWithThatNumber() throws Exception {
		StandInReader r = reader();
		Link link = new Link(r);
		assertEquals("4252161", Reader_3000.readReaderID(link).getReaderID());
		assertEquals(7, Reader_v4.readEEPROM(link, (byte) 0, 0x1E));

		r.on3000(0xF6, p -> status(0x33));
		r.onV4(0x10, 0x24, p -> status(0x12));
		try {
			Reader_3000.readReaderID(link);
			fail("3000 status 0x33 must be raised");
		} catch (ReaderErrorException e) {
			assertEquals(0x33, e.getErrorNumber());
		}
		try {
			Reader_v4.readEEPROM(link, (byte) 0, 0x1E);
			fail("v4 status 0x12 must be raised");
		} catch (ReaderErrorException e) {
			assertEquals(0x12, e.getErrorNumber());
		}
	}

	@Test
	public void noTagStatusGivesNoResult() throws Exception {
		StandInReader r = reader();
		r.on3000(0xC8, p -> status(NO_TAG));
		r.onV4(0x50, 0x20, p -> status(NO_TAG));
		assertNull(ISO14443A_3000.readUID(new Link(r)));
		assertNull(ISO15693_v4.readUID(new Link(r)));
	}

	@Test(expected = CommunicationException.class)
	public void noAnswerRaisesCommunicationException() throws Exception {
		Reader_3000.readReaderID(new Link(null));
	}
}
