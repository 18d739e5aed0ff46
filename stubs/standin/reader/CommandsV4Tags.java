// Stand-in for the RFID reader device (not the product): the v4 UHF tag memory commands (read/write words,
// the direct-command memory, access, lock and kill steps) and the rest of the v4 Reader group it models.
package standin.reader;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.concat;
import static standin.reader.StandInReader.NO_TAG;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/**
 * UHF tag memory, from the uhf-tag line: bank 0 reserved (kill password, access password; 8 zero bytes if
 * absent), bank 1 StoredCRC PC UII, bank 2 tid, bank 3 user. Words are 16 bit, big-endian; a read or write past
 * the end of a bank gets 0x01 (bank 1 grows up to 32 words; after a write its UII is as long as the PC says).
 * Only tags on a selected antenna are in reach; a tag is addressed by its UII (no PC), or the first one if none.
 * <pre>
 * 0x30 0x12 ReadWords {01 bank o2 o1 o0 n} [uii]      -> n words; 0x24 if no such tag
 * 0x30 0x14 WriteWord {00 bank o2 o1 o0 d0 d1} [uii]  -> ok; 0x24 if no such tag
 * 0x30 0xD4 direct {00 sub} data, extending the sensor commands' handler (which selects and answers its io tags):
 *   00 uii                select: h h (handle)        01  deselect
 *   A1 h h bank a3..a0 n1 n0      read:  h h words    A2 h h bank a3..a0 d0 d1 01   write a word: h h
 *   A3 h h pw3..pw0       access: secured if pw is the tag's access password, else 0x01
 *   A4 h h l0 l1 l2       lock: needs the secured state (or an access password of 0); the bytes are kept as "lock"
 *   A5 h h kp3..kp0 00    kill: the tag leaves the field if kp is its kill password and not 0, else 0x01
 *   a handle other than the selected tag's gets 0x24.
 * 0x10 reader: 0x16 Power {00 r w}, 0x1A Q {00 q} / GET, 0x30 Buzzer, 0x32 LED {00 led mode}, 0x34 Display,
 *   0x36 TimeDate, 0x4A Vibrator (SET, acknowledged), 0x46 SelectSelectionUHF {00 bank} {p2 p1 p0} / GET (those 4
 *   bytes), 0x2C DataMemory (128 bytes, erased = 00): {01 a2 a1 a0 n} read, {00 a2 a1 a0 00} data write,
 *   {00 a2 a1 a0 01} erase the byte at a, {00 a2 a1 a0 02} erase all. 0x28 GetHardwareInformation {01 10}: the SPC
 *   version, from the state line "spc-version: N" (0x01 without one); other requests go to the reader commands.
 * </pre>
 */
final class CommandsV4Tags {
	private static final byte GET = 0x01, SET = 0x00;

	private final ReaderState s;
	private final StandInReader.Handler sensor;
	private final Random random = new Random();
	private final byte[] mpc = new byte[128], selection = new byte[4], power = new byte[2];
	private int q = 4;
	private ReaderState.Tag selected;
	private byte[] handle;
	private boolean secured;

	private CommandsV4Tags(ReaderState s, StandInReader.Handler sensor) {
		this.s = s;
		this.sensor = sensor;
	}

	static void install(StandInReader r) {
		CommandsV4Tags c = new CommandsV4Tags(r.state(), r.v4Handler(0x30, 0xD4));
		r.onV4(0x30, 0x12, p -> p.length >= 6 && p[0] == GET ? c.words(p, null) : status(ERROR));
		r.onV4(0x30, 0x14, p -> p.length >= 7 && p[0] == SET ? c.words(p, Arrays.copyOfRange(p, 5, 7)) : status(ERROR));
		r.onV4(0x30, 0xD4, c::direct);
		for (int cmd : new int[]{0x30, 0x34, 0x36, 0x4A})
			r.onV4(0x10, cmd, p -> p.length >= 2 && p[0] == SET ? ok() : status(ERROR));
		r.onV4(0x10, 0x16, p -> c.set(p, 3, c.power));
		r.onV4(0x10, 0x32, p -> {
			if (p.length != 3 || p[0] != SET)
				return status(ERROR);
			c.s.led = p[2];
			return ok();
		});
		r.onV4(0x10, 0x1A, p -> {
			if (p.length == 1 && p[0] == GET)
				return ok((byte) c.q);
			if (p.length != 2 || p[0] != SET || p[1] < 0 || p[1] > 15)
				return status(ERROR);
			c.q = p[1];
			return ok();
		});
		r.onV4(0x10, 0x46, p -> p.length == 1 && p[0] == GET ? ok(c.selection) : c.set(p, 5, c.selection));
		r.onV4(0x10, 0x2C, c::dataMemory);
		StandInReader.Handler hardware = r.v4Handler(0x10, 0x28);
		r.onV4(0x10, 0x28, p -> p.length == 2 && p[0] == GET && p[1] == 0x10 ? c.spcVersion() : hardware.handle(p));
	}

	/** GetHardwareInformation {01 10}: the state file's "spc-version: N"; 0x01 if it has none (no SPC module). */
	private byte[] spcVersion() {
		List<String> v = s.other.get("spc-version");
		return v == null ? status(ERROR) : ok(Integer.decode(v.get(0)).byteValue());
	}

	/** SET {00 v…} of n bytes in all: keeps v in to. */
	private byte[] set(byte[] p, int n, byte[] to) {
		if (p.length != n || p[0] != SET)
			return status(ERROR);
		System.arraycopy(p, 1, to, 0, n - 1);
		return ok();
	}

	// ---- UHF tag memory ----

	/** ReadWords (word == null) or WriteWord: p = {mode bank o2 o1 o0 (n | d0 d1)} uii. */
	private byte[] words(byte[] p, byte[] word) {
		int at = word == null ? 6 : 7;
		ReaderState.Tag t = inReach(Arrays.copyOfRange(p, at, p.length));
		if (t == null)
			return status(NO_TAG);
		int offset = (p[2] & 0xFF) << 16 | (p[3] & 0xFF) << 8 | (p[4] & 0xFF);
		byte[] data = word == null ? read(t, p[1], offset, p[5] & 0xFF) : write(t, p[1], offset, word) ? new byte[0] : null;
		return data == null ? status(ERROR) : ok(data);
	}

	/** The first tag in reach with this UII (any tag if uii is empty), null if none. */
	private ReaderState.Tag inReach(byte[] uii) {
		for (ReaderState.Tag t : s.tags("uhf-tag")) {
			int antenna = t.number("antenna", 1);
			if (antenna >= 1 && (s.antennaMask >> (antenna - 1) & 1) != 0 && (uii.length == 0 || Arrays.equals(uii, t.bytes("uii"))))
				return t;
		}
		return null;
	}

	/** The bytes of one memory bank (0 reserved, 1 StoredCRC PC EPC, 2 tid, 3 user), null for another bank. */
	static byte[] bank(ReaderState.Tag t, int bank) {
		byte[] b;
		switch (bank) {
			case 0: b = t.bytes("reserved"); return b == null ? new byte[8] : b;
			case 1:
				byte[] pcEpc = concat(t.bytes("pc"), t.bytes("uii"));
				int crc = gen2Crc(pcEpc);
				return concat(new byte[]{(byte) (crc >> 8), (byte) crc}, pcEpc);
			case 2: b = t.bytes("tid"); break;
			case 3: b = t.bytes("user"); break;
			default: return null;
		}
		return b == null ? new byte[0] : b;
	}

	/** n words from word offset on, null past the bank's end. */
	private static byte[] read(ReaderState.Tag t, int bank, int offset, int n) {
		byte[] b = bank(t, bank);
		long end = 2L * offset + 2L * n;
		return b == null || end > b.length ? null : Arrays.copyOfRange(b, 2 * offset, (int) end);
	}

	private static boolean write(ReaderState.Tag t, int bank, int offset, byte[] word) {
		byte[] b = bank(t, bank);
		if (b == null || bank == 1 && (offset < 1 || offset > 31))
			return false;
		if (2 * offset + 2 > b.length) {
			if (bank != 1)
				return false;
			b = Arrays.copyOf(b, 2 * offset + 2);
		}
		b[2 * offset] = word[0];
		b[2 * offset + 1] = word[1];
		if (bank == 1) {
			t.set("pc", Arrays.copyOfRange(b, 2, 4));
			t.set("uii", Arrays.copyOfRange(b, 4, Math.min(b.length, 4 + ((b[2] & 0xFF) >> 3) * 2)));
		} else
			t.set(bank == 0 ? "reserved" : bank == 2 ? "tid" : "user", b);
		return true;
	}

	// ---- direct commands ----

	private byte[] direct(byte[] p) {
		if (p.length < 2 || p[0] != 0)
			return status(ERROR);
		byte[] d = Arrays.copyOfRange(p, 2, p.length);
		int sub = p[1] & 0xFF;
		if (sub == 0x00 || sub == 0x01) {
			byte[] a = sensor != null ? sensor.handle(p) : sub == 0x01 ? ok() : select(d);
			selected = sub == 0x00 && a[0] == 0 ? inReach(d) : null;
			handle = selected != null ? Arrays.copyOfRange(a, 1, 3) : null;
			secured = false;
			return selected == null && sub == 0x00 ? status(NO_TAG) : a;
		}
		if ((sub == 0xA1 || sub == 0xA2) && sensor != null) {
			byte[] a = sensor.handle(p);
			if (a.length > 0 && a[0] != NO_TAG)
				return a;
		}
		if (selected == null || d.length < 2 || d[0] != handle[0] || d[1] != handle[1])
			return status(NO_TAG);
		byte[] reserved = bank(selected, 0);
		switch (sub) {
			case 0xA1:
				byte[] words = d.length == 9 ? read(selected, d[2], number(d, 3, 4), number(d, 7, 2)) : null;
				return words == null ? status(ERROR) : ok(concat(handle, words));
			case 0xA2:
				return d.length == 10 && write(selected, d[2], number(d, 3, 4), Arrays.copyOfRange(d, 7, 9)) ? ok(handle) : status(ERROR);
			case 0xA3:
				secured = d.length == 6 && Arrays.equals(Arrays.copyOfRange(d, 2, 6), Arrays.copyOfRange(reserved, 4, 8));
				return secured ? ok(handle) : status(ERROR);
			case 0xA4:
				if (d.length != 5 || !secured && !Arrays.equals(new byte[4], Arrays.copyOfRange(reserved, 4, 8)))
					return status(ERROR);
				selected.set("lock", Arrays.copyOfRange(d, 2, 5));
				return ok(handle);
			case 0xA5:
				byte[] kill = Arrays.copyOfRange(reserved, 0, 4);
				if (d.length != 7 || Arrays.equals(new byte[4], kill) || !Arrays.equals(kill, Arrays.copyOfRange(d, 2, 6)))
					return status(ERROR);
				s.tags.remove(selected);
				selected = null;
				return ok(handle);
			default:
				return status(ERROR);
		}
	}

	/** Select without the sensor commands: a fresh handle for the tag in reach with this UII. */
	private byte[] select(byte[] uii) {
		if (uii.length == 0 || inReach(uii) == null)
			return status(NO_TAG);
		byte[] h = new byte[2];
		random.nextBytes(h);
		return ok(h);
	}

	private static int number(byte[] b, int from, int n) {
		int v = 0;
		for (int i = from; i < from + n; i++)
			v = v << 8 | (b[i] & 0xFF);
		return v;
	}

	// ---- reader data memory ----

	private byte[] dataMemory(byte[] p) {
		if (p.length < 5)
			return status(ERROR);
		int a = number(p, 1, 3), n = p[4] & 0xFF;
		if (p[0] == GET && p.length == 5)
			return a + n > mpc.length ? status(ERROR) : ok(Arrays.copyOfRange(mpc, a, a + n));
		if (p[0] != SET || a >= mpc.length)
			return status(ERROR);
		if (n == 0 && a + p.length - 5 <= mpc.length)
			System.arraycopy(p, 5, mpc, a, p.length - 5);
		else if (n == 1 && p.length == 5)
			mpc[a] = 0;
		else if (n == 2 && p.length == 5)
			Arrays.fill(mpc, (byte) 0);
		else
			return status(ERROR);
		return ok();
	}

	/** The StoredCRC of an EPC bank: CRC-16 poly 0x1021, preset FFFF, complemented, over PC and EPC. */
	private static int gen2Crc(byte[] b) {
		int crc = 0xFFFF;
		for (byte x : b) {
			crc ^= (x & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return ~crc & 0xFFFF;
	}
}
