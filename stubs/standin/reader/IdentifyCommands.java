// Stand-in for the RFID reader device (not the product): the tag-finding commands (the HF UID reads of each
// family, the UHF inventory) and the data a running "SCANtrig" trigger script pushes.
package standin.reader;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.concat;
import static standin.reader.StandInReader.NO_TAG;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/**
 * HF UID reads answer one hf-tag of the asked family, its uid as data; 0x24 if the family has none. Several
 * tags of one family answer in turn (one tag answers every read). Each tag search takes AIR_MS.
 * <pre>
 * 3000: 0x20 ISO15693, 0xA1 iID_L, 0x8C iID_N, 0xC8 ISO14443A, 0xB1 PICO, 0xCB {00} ISO14443B, 0x9C {opt} EM4423
 *       (the EPC of a dual HF/UHF tag), 0xB7 {flags block} block (8 bytes; flag 0x40 adds 0xFD to the block number)
 *       of the PICO tag read last
 * v4:   0x50 0x20 / 0x50 0x24 GET: ISO15693 / ISO14443A
 * v4 UHF inventory 0x30 0x10: params {01 [flags]} or {09 01 flags}, then the mask data if flags bit 3:
 *       bank, bit offset (2, big-endian), bit length, mask bytes (banks: 0 reserved, 1 CRC PC EPC, 2 tid, 3 user).
 *       09 = with antennas. Flags: 1 PC(+XPC) before the EPC, 4 RSSI before that. Only tags on an antenna in the
 *       selected-antenna mask answer (bit n-1 = antenna n). Answer data:
 *       [count] {[len] code}*  or, with antennas,  [count] {[antenna] [n] {[len] code}*n}*  ; 0x24 if none.
 * Trigger script: while a script runs (EEPROM[30] != 0 at the start, not stopped) whose name (16 bytes at 0x1270)
 *       holds "SCANtrig", a v4 frame 02 00 LEN STATUS=0 ascii CRC is pushed every PUSH_MS: "St02" 1E uid 1E uid… for
 *       the hf-tags, "St03" 1E pc+uii… for the uhf-tags (hex, no spaces), the two taking turns.
 * </pre>
 */
final class IdentifyCommands {
	static final int PUSH_MS = 250, AIR_MS = 10;
	private static final List<WeakReference<StandInReader>> READERS = new ArrayList<>();
	private static Thread pusher;

	static void install(StandInReader r) {
		ReaderState s = r.state();
		Map<String, Set<ReaderState.Tag>> read = new HashMap<>();
		ReaderState.Tag[] lastPico = new ReaderState.Tag[1];
		r.on3000(0x20, p -> p.length == 0 ? uid(s, read, "ISO15693") : status(ERROR));
		r.on3000(0xA1, p -> p.length == 0 ? uid(s, read, "iID_L") : status(ERROR));
		r.on3000(0x8C, p -> p.length == 0 ? uid(s, read, "iID_N") : status(ERROR));
		r.on3000(0xC8, p -> p.length == 0 ? uid(s, read, "ISO14443A") : status(ERROR));
		r.on3000(0xCB, p -> p.length == 1 ? uid(s, read, "ISO14443B") : status(ERROR));
		r.on3000(0x9C, p -> p.length == 1 ? uid(s, read, "EM4423") : status(ERROR));
		r.on3000(0xB1, p -> {
			byte[] a = p.length == 0 ? uid(s, read, "PICO") : status(ERROR);
			lastPico[0] = a[0] == 0 ? find(s, "PICO", Arrays.copyOfRange(a, 1, a.length)) : null;
			return a;
		});
		r.on3000(0xB7, p -> {
			if (p.length != 2)
				return status(ERROR);
			byte[] m = lastPico[0] == null ? null : lastPico[0].bytes("memory");
			int at = ((p[1] & 0xFF) + ((p[0] & 0x40) != 0 ? 0xFD : 0)) * 8;
			return m == null || m.length < at + 8 ? status(NO_TAG) : ok(Arrays.copyOfRange(m, at, at + 8));
		});
		r.onV4(0x50, 0x20, p -> p.length == 1 && p[0] == 1 ? uid(s, read, "ISO15693") : status(ERROR));
		r.onV4(0x50, 0x24, p -> p.length == 1 && p[0] == 1 ? uid(s, read, "ISO14443A") : status(ERROR));
		r.onV4(0x30, 0x10, p -> inventory(s, p));
		synchronized (READERS) {
			READERS.add(new WeakReference<>(r));
			if (pusher == null) {
				pusher = new Thread(IdentifyCommands::pushLoop, "stand-in reader trigger script");
				pusher.setDaemon(true);
				pusher.start();
			}
		}
	}

	private static byte[] uid(ReaderState s, Map<String, Set<ReaderState.Tag>> read, String family) {
		air();
		Set<ReaderState.Tag> done = read.computeIfAbsent(family, f -> new HashSet<>());
		for (int round = 0; round < 2; round++) {
			for (ReaderState.Tag t : s.tags("hf-tag"))
				if (family.equals(t.get("family")) && done.add(t))
					return ok(t.bytes("uid"));
			if (done.isEmpty())
				break;
			done.clear(); // every tag of the family answered: the next round starts at once
		}
		return status(NO_TAG);
	}

	/** The time the reader spends on the air looking for tags before it answers. */
	private static void air() {
		try {
			Thread.sleep(AIR_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static ReaderState.Tag find(ReaderState s, String family, byte[] uid) {
		for (ReaderState.Tag t : s.tags("hf-tag"))
			if (family.equals(t.get("family")) && Arrays.equals(uid, t.bytes("uid")))
				return t;
		return null;
	}

	private static byte[] inventory(ReaderState s, byte[] p) {
		air();
		boolean antennas = p.length >= 3 && p[0] == 9;
		if (!antennas && (p.length == 0 || p[0] != 1))
			return status(ERROR);
		int flags = antennas ? p[2] : p.length > 1 ? p[1] : 0, maskAt = antennas ? 3 : 2;
		byte[] mask = (flags & 8) != 0 ? Arrays.copyOfRange(p, Math.min(maskAt, p.length), p.length) : null;
		if (mask != null && (mask.length < 4 || mask.length < 4 + ((mask[3] & 0xFF) + 7) / 8))
			return status(ERROR);
		TreeMap<Integer, List<byte[]>> found = new TreeMap<>();
		int count = 0;
		for (ReaderState.Tag t : s.tags("uhf-tag")) {
			int antenna = t.number("antenna", 1);
			if (antenna < 1 || (s.antennaMask >> (antenna - 1) & 1) == 0 || mask != null && !matches(t, mask))
				continue;
			byte[] code = (flags & 1) != 0 ? concat(t.bytes("pc"), t.bytes("xpc"), t.bytes("uii")) : t.bytes("uii");
			if ((flags & 4) != 0)
				code = concat(t.bytes("rssi"), code);
			found.computeIfAbsent(antennas ? antenna : 0, a -> new ArrayList<>()).add(code);
			count++;
		}
		if (count == 0)
			return status(NO_TAG);
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		d.write(count);
		for (Map.Entry<Integer, List<byte[]>> e : found.entrySet()) {
			if (antennas) {
				d.write(e.getKey());
				d.write(e.getValue().size());
			}
			for (byte[] code : e.getValue()) {
				d.write(code.length);
				d.writeBytes(code);
			}
		}
		return ok(d.toByteArray());
	}

	/** Whether the tag's bank holds the mask bits at the bit offset. */
	private static boolean matches(ReaderState.Tag t, byte[] mask) {
		byte[] bank = CommandsV4Tags.bank(t, mask[0]);
		int offset = (mask[1] & 0xFF) << 8 | (mask[2] & 0xFF), bits = mask[3] & 0xFF;
		if (bank == null || offset + bits > bank.length * 8)
			return false;
		for (int i = 0; i < bits; i++)
			if (bit(bank, offset + i) != bit(mask, 32 + i))
				return false;
		return true;
	}

	private static int bit(byte[] b, int n) {
		return b[n / 8] >> (7 - n % 8) & 1;
	}


	// ---- the trigger script's pushes ----

	private static void pushLoop() {
		for (int turn = 0; ; turn++) {
			try {
				Thread.sleep(PUSH_MS);
			} catch (InterruptedException e) {
				return;
			}
			List<StandInReader> readers = new ArrayList<>();
			synchronized (READERS) {
				READERS.removeIf(w -> w.get() == null);
				for (WeakReference<StandInReader> w : READERS)
					readers.add(w.get());
			}
			for (StandInReader r : readers)
				if (r != null)
					synchronized (r) {
						String data = triggerData(r.state(), turn);
						if (data != null)
							r.push(StandInReader.v4Frame(0, ok(data.getBytes(StandardCharsets.US_ASCII))));
					}
		}
	}

	/** What the trigger script reports on this turn, null if no trigger script runs or no tag is in the field. */
	private static String triggerData(ReaderState s, int turn) {
		if (!s.scriptRunning || !new String(s.readEeprom(0x1270, 16), StandardCharsets.US_ASCII).contains("SCANtrig"))
			return null;
		List<String> kinds = new ArrayList<>();
		for (String kind : new String[]{"hf-tag", "uhf-tag"}) {
			StringBuilder sb = new StringBuilder(kind.equals("hf-tag") ? "St02" : "St03");
			for (ReaderState.Tag t : s.tags(kind))
				sb.append('\u001E').append(hex(kind.equals("hf-tag") ? t.bytes("uid")
						: concat(t.bytes("pc"), t.bytes("xpc"), t.bytes("uii"))));
			if (sb.length() > 4)
				kinds.add(sb.toString());
		}
		return kinds.isEmpty() ? null : kinds.get(turn % kinds.size());
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
