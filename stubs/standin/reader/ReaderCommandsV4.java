// Stand-in for the RFID reader device (not the product): the v4 Reader group (0x10) commands it models.
package standin.reader;

import java.util.Arrays;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.LICENCE_INVALID;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/**
 * Request bytes p = params and data after GROUP CMD0 CMD1; p[0] is 01 for GET and 00 for SET.
 * Antenna: the value a SET carries is kept as the selection mask that GET reports.
 */
final class ReaderCommandsV4 {
	private static final int GROUP = 0x10;
	private static final byte GET = 0x01, SET = 0x00;

	static void install(StandInReader r) {
		ReaderState s = r.state();
		r.onV4(GROUP, 0x10, p -> only(p, GET) ? ok(s.readerIdInfo()) : status(ERROR)); // GetReaderInformation
		r.onV4(GROUP, 0x28, p -> p.length == 2 && p[0] == GET && p[1] == 0 ? ok(s.hardwareInfo()) : status(ERROR)); // GetHardwareInformation
		r.onV4(GROUP, 0x24, p -> configEeprom(s, p)); // ConfigEEPROM
		r.onV4(GROUP, 0x38, p -> { // StopScript
			if (!only(p, SET))
				return status(ERROR);
			s.scriptRunning = false;
			return ok();
		});
		r.onV4(GROUP, 0x26, p -> { // SoftReset
			if (!only(p, SET))
				return status(ERROR);
			s.restart();
			return ok();
		});
		r.onV4(GROUP, 0x22, p -> antenna(s, p)); // Antenna
		r.onV4(GROUP, 0x14, p -> { // RFState: GET, or {00|mode, state}
			if (only(p, GET))
				return ok((byte) s.rfState);
			if (p.length != 2 || p[0] == GET)
				return status(ERROR);
			s.rfState = p[1] & 0xFF;
			return ok();
		});
		r.onV4(GROUP, 0x48, p -> { // UhfRegion: GET {01 00}, SET {00 region 01}
			if (p.length == 2 && p[0] == GET)
				return ok((byte) s.uhfRegion);
			if (p.length != 3 || p[0] != SET)
				return status(ERROR);
			s.uhfRegion = p[1] & 0xFF;
			return ok();
		});
		r.onV4(GROUP, 0x4C, p -> status(LICENCE_INVALID)); // licence check: this stand-in grants none
	}

	private static boolean only(byte[] p, byte param) {
		return p.length == 1 && p[0] == param;
	}

	/** GET {01 cfg a2 a1 a0 count} -> count bytes; SET {00 cfg a2 a1 a0 data…}. */
	private static byte[] configEeprom(ReaderState s, byte[] p) {
		if (p.length < 6)
			return status(ERROR);
		int key = (p[1] & 0xFF) << 24 | (p[2] & 0xFF) << 16 | (p[3] & 0xFF) << 8 | (p[4] & 0xFF);
		if (p[0] == GET && p.length == 6)
			return ok(s.readEeprom(key, p[5] & 0xFF));
		if (p[0] != SET)
			return status(ERROR);
		s.writeEeprom(key, Arrays.copyOfRange(p, 5, p.length));
		return ok();
	}

	/** GET -> [count][mask bits 0-6 | 0x80 if more][bits 8-14]; SET {00 a} or {00 (a>>8)&7F (a&7F)+10}. */
	private static byte[] antenna(ReaderState s, byte[] p) {
		if (only(p, GET)) {
			int m = s.antennaMask, ext = (m >> 8) & 0x7F;
			return ext == 0 ? ok((byte) s.antennaCount, (byte) (m & 0x7F))
					: ok((byte) s.antennaCount, (byte) (m & 0x7F | 0x80), (byte) ext);
		}
		if (p.length == 2 && p[0] == SET)
			s.antennaMask = p[1] & 0xFF;
		else if (p.length == 3 && p[0] == SET)
			s.antennaMask = (p[1] & 0x7F) << 8 | ((p[2] & 0xFF) - 0x10) & 0x7F;
		else
			return status(ERROR);
		return ok();
	}
}
