// Stand-in for the RFID reader device (not the product): the 3000 service commands (service mode, flash, sleep)
// and what the reader sends when it runs a script in SPC mode and gets an SPC request.
package standin.reader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.NO_ANSWER;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/**
 * <pre>
 * 3000 0xEB Service {01} enable / {00} disable the service mode
 *      0xEC FlashAccess {op a2 a1 a0 data…} (service mode only): 01 erase the 64 KiB block holding the address,
 *           02 write 128 bytes at a page address (programming only clears bits, as flash does), 03 read the page
 *      0xF3 SleepOn {b}: the reader sleeps and wakes restarted, out of service mode
 * Flash: ReaderState.flash; an address not in the map is erased and reads FF.
 * SPC requests, answered only while a script runs (EEPROM byte 30 != 0):
 *   v4 0x10 0x44 SpcTrigger {00 data…} (send-only, no answer): one v4 frame 02 00 LEN 00 text CRC per message
 *   raw text "~…" (all bytes written at once): the messages as text ":" message "@", one after the other
 * Messages: the heartbeat "H" + hex of ReaderIDInfo bytes + the 4 battery bytes (state line
 * "battery: HEX" = level and full level, 16-bit big-endian each; FF FF FF FF = none), then the hex
 * ID of each tag in the field (hf uid, uhf uii), as the script reads them.
 * </pre>
 */
final class ServiceCommands {
	private static final int PAGE = 128, BLOCK = 0x10000;

	static void install(StandInReader r) {
		ReaderState s = r.state();
		r.on3000(0xEB, p -> {
			if (p.length != 1 || (p[0] & 0xFE) != 0)
				return status(ERROR);
			s.serviceMode = p[0] == 1;
			return ok();
		});
		r.on3000(0xEC, p -> flash(s, p));
		r.on3000(0xF3, p -> {
			if (p.length != 1)
				return status(ERROR);
			s.serviceMode = false;
			s.restart();
			return ok();
		});
		r.onV4(0x10, 0x44, p -> {
			if (p.length > 0 && p[0] == 0 && s.scriptRunning)
				for (String m : spcMessages(s))
					r.push(StandInReader.v4Frame(0, ok(m.getBytes(StandardCharsets.US_ASCII))));
			return NO_ANSWER;
		});
		r.onSpcText(p -> {
			StringBuilder sb = new StringBuilder();
			for (String m : spcMessages(s))
				sb.append(':').append(m).append('@');
			return sb.toString().getBytes(StandardCharsets.US_ASCII);
		});
	}

	private static byte[] flash(ReaderState s, byte[] p) {
		if (!s.serviceMode || p.length < 4)
			return status(ERROR);
		int a = (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
		if (p[0] == 1 && p.length == 4) {
			s.flash.subMap(a - a % BLOCK, a - a % BLOCK + BLOCK).clear();
			return ok();
		}
		if (p[0] == 2 && p.length == 4 + PAGE && a % PAGE == 0) {
			for (int i = 0; i < PAGE; i++)
				s.flash.put(a + i, (byte) (flashByte(s, a + i) & p[4 + i]));
			return ok();
		}
		if (p[0] == 3 && p.length == 4) {
			byte[] page = new byte[PAGE];
			for (int i = 0; i < PAGE; i++)
				page[i] = flashByte(s, a + i);
			return ok(page);
		}
		return status(ERROR);
	}

	private static byte flashByte(ReaderState s, int address) {
		Byte b = s.flash.get(address);
		return b == null ? (byte) 0xFF : b;
	}

	private static List<String> spcMessages(ReaderState s) {
		List<String> m = new ArrayList<>();
		List<String> battery = s.other.get("battery");
		m.add("H" + hex(s.readerIdInfo()) + (battery == null ? "FFFFFFFF" : hex(ReaderState.hex(battery.get(0)))));
		for (ReaderState.Tag t : s.tags) {
			byte[] id = t.bytes(t.kind.equals("uhf-tag") ? "uii" : "uid");
			if (id != null)
				m.add(hex(id));
		}
		return m;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
