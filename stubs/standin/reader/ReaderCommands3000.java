// Stand-in for the RFID reader device (not the product): the 3000-protocol reader commands it models.
package standin.reader;

import java.util.Arrays;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/** Request bytes p = p0 p1 p2 after 01 CMD N. EEPROM addresses are 24-bit big-endian (config type 0). */
final class ReaderCommands3000 {

	static void install(StandInReader r) {
		ReaderState s = r.state();
		r.on3000(0xF6, p -> p.length == 0 ? ok(s.readerIdInfo()) : status(ERROR)); // ReadReaderID
		r.on3000(0xE3, p -> p.length == 4 ? ok(s.readEeprom(address(p), p[3] & 0xFF)) : status(ERROR)); // ReadEEPROM_Ext {a2 a1 a0 n}
		r.on3000(0xE2, p -> { // WriteEEPROM_Ext {a2 a1 a0 data…}
			if (p.length < 4)
				return status(ERROR);
			s.writeEeprom(address(p), Arrays.copyOfRange(p, 3, p.length));
			return ok();
		});
		r.on3000(0xF5, p -> { // SetAutoOff {time}
			if (p.length != 1)
				return status(ERROR);
			s.autoOff = p[0] & 0xFF;
			return ok();
		});
		r.on3000(0xF4, p -> { // LedControl {led}
			if (p.length != 1)
				return status(ERROR);
			s.led = p[0] & 0xFF;
			return ok();
		});
	}

	private static int address(byte[] p) {
		return (p[0] & 0xFF) << 16 | (p[1] & 0xFF) << 8 | (p[2] & 0xFF);
	}
}
