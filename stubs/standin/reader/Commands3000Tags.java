// Stand-in for the RFID reader device (not the product): the 3000-protocol tag commands it models
// (read/write/lock of each HF family, ISO14443A/B, PICO/iID-G writes, iID-L, LEGIC UID, transparent 0x7D)
// and SetOption. Answers are computed from the tags of ReaderState; writes change their memory.
package standin.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.concat;
import static standin.reader.StandInReader.NO_TAG;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/**
 * Request bytes p = p0 p1 p2 after 01 CMD N. A command for a family with no tag in the field answers 0x24.
 * <pre>
 * Tag lines (hf-tag): family, uid (as the reader sends it), memory (the whole tag memory from block 0),
 *   block-size (ISO15693 and the plain iID-L block, default 4), locked (comma list of locked blocks, set by lock commands),
 *   ISO14443A also sak (final SAK, default 00) and version (GET_VERSION answer, none if absent).
 * A command works on the first tag of its family in the field; a block outside the memory answers 0x01.
 *   0x21 SetOption {option}
 *   ISO15693   0x41 read {blk}; 0x61 write {blk data}; 0x62 lock {blk};
 *              0x64 {00 type len start uidLen uid… maxBytes} read | {01 type len start uidLen uid…} {n data…} write
 *   ISO14443A  0xC9 read {blk} -> 16 bytes (4 blocks, wrapping at the end); 0xCA write {blk d0..d3};
 *              0xC0 all UIDs -> count {len uid…}*; 0xC1 {mode} payload: 00 select {len uid}, 60 read {blk},
 *              80 write {blk d0..d3}, E0 halt, F0 close (60/80 need a selected tag)
 *   ISO14443B  0xCC activate; 0xCD {zone}; 0xD1 read {type pwid 0 0 0 zone blk}; 0xD0 write {same} {32 bytes};
 *              32-byte blocks, 15 per zone: block number zone*15+blk
 *   PICO       0xB6 write {flags blk} {8 bytes}; flag 0x40 adds 0xFD to the block number
 *   iID-G      (the PICO-family tag, which iID_G_3000 finds with the PICO commands) 0x90 UID;
 *              0x93 read {flags blk} -> 16 bytes; 0x92 write {flags blk} {16 bytes}; 0x94 lock {blk};
 *              flag 0x40 adds 0x7C to the block number
 *   iID-L      0xA3/0xA2 read/write {blk} (block-size bytes); 0xD3/0xD2 16, 0xDF/0xDE 64, 0xDB/0xDA 128 bytes
 *              per block, block address 2 or 3 bytes big-endian
 *   LEGIC      0x71 UID
 *   0x7D transparent {mode protocol txCrc rxCrc reserved timeout txBits rxAlign} tagCommand…
 *     mode 02, protocol 01 (ISO15693): flags cmd [uid if flags&0x20] …: 20 read {blk}, 21 write {blk data},
 *       23 read {first count-1}; the answer is the tag's: 00 data… or 01 error (0F other, 10 no block, 12 locked)
 *     mode 82, protocol 01: inventory, tag command [bitLen mask…]; answer n {uid}*n m {slot}*m, status 0x25 if m > 0;
 *       the mask is compared with the lowest bits of the UID (uid bytes as 0x20 sends them, least significant first),
 *       the slot is the 4 bits after the mask
 *     mode 02, protocol 02 (ISO14443A): 26 REQA -> ATQA; 93/95/97 20 anticollision -> 4 UID bytes + BCC;
 *       93/95/97 70 {5 bytes} select -> SAK (04 while the UID goes on); 60 GET_VERSION; 30 read {blk} -> 16 bytes;
 *       A2 write {blk d0..d3} -> ACK 0A
 *     no tag answering: status 0x24
 * </pre>
 */
final class Commands3000Tags {
	private static final int COLLISION = 0x25;

	private final ReaderState s;
	private ReaderState.Tag selected14443A;

	private Commands3000Tags(ReaderState s) {
		this.s = s;
	}

	static void install(StandInReader r) {
		Commands3000Tags c = new Commands3000Tags(r.state());
		r.on3000(0x21, p -> p.length == 1 ? ok() : status(ERROR));
		// ISO15693
		r.on3000(0x41, p -> p.length == 1 ? c.read(c.tag("ISO15693"), p[0] & 0xFF, blockSize(c.tag("ISO15693"))) : status(ERROR));
		r.on3000(0x61, p -> p.length == 1 + blockSize(c.tag("ISO15693")) ? c.write(c.tag("ISO15693"), p[0] & 0xFF, Arrays.copyOfRange(p, 1, p.length)) : status(ERROR));
		r.on3000(0x62, p -> p.length == 1 ? c.lock(c.tag("ISO15693"), p[0] & 0xFF) : status(ERROR));
		r.on3000(0x64, c::rwBlocks15693);
		// ISO14443A
		r.on3000(0xC9, p -> p.length == 1 ? c.read16(c.tag("ISO14443A"), p[0] & 0xFF) : status(ERROR));
		r.on3000(0xCA, p -> p.length == 5 ? c.write(c.tag("ISO14443A"), p[0] & 0xFF, Arrays.copyOfRange(p, 1, 5)) : status(ERROR));
		r.on3000(0xC0, p -> c.allUids14443A());
		r.on3000(0xC1, c::command14443A);
		// ISO14443B
		r.on3000(0xCC, p -> c.tag("ISO14443B") == null ? status(NO_TAG) : ok());
		r.on3000(0xCD, p -> p.length != 1 ? status(ERROR) : c.tag("ISO14443B") == null ? status(NO_TAG) : ok());
		r.on3000(0xD1, p -> p.length == 7 ? c.read(c.tag("ISO14443B"), (p[5] & 0xFF) * 15 + (p[6] & 0xFF), 32) : status(ERROR));
		r.on3000(0xD0, p -> p.length == 7 + 32 ? c.write(c.tag("ISO14443B"), (p[5] & 0xFF) * 15 + (p[6] & 0xFF), Arrays.copyOfRange(p, 7, p.length)) : status(ERROR));
		// PICO and iID-G (PICO-family tags)
		r.on3000(0xB6, p -> p.length == 2 + 8 ? c.write(c.tag("PICO"), block(p, 0xFD), Arrays.copyOfRange(p, 2, p.length)) : status(ERROR));
		r.on3000(0x90, p -> c.uid("PICO"));
		r.on3000(0x93, p -> p.length == 2 ? c.read(c.tag("PICO"), block(p, 0x7C), 16) : status(ERROR));
		r.on3000(0x92, p -> p.length == 2 + 16 ? c.write(c.tag("PICO"), block(p, 0x7C), Arrays.copyOfRange(p, 2, p.length)) : status(ERROR));
		r.on3000(0x94, p -> p.length == 1 ? c.lock(c.tag("PICO"), p[0] & 0xFF) : status(ERROR));
		// iID-L
		r.on3000(0xA3, p -> p.length == 1 ? c.read(c.tag("iID_L"), p[0] & 0xFF, blockSize(c.tag("iID_L"))) : status(ERROR));
		r.on3000(0xA2, p -> p.length == 1 + blockSize(c.tag("iID_L")) ? c.write(c.tag("iID_L"), p[0] & 0xFF, Arrays.copyOfRange(p, 1, p.length)) : status(ERROR));
		int[][] sized = {{0xD3, 0xD2, 16}, {0xDF, 0xDE, 64}, {0xDB, 0xDA, 128}};
		for (int[] k : sized) {
			int size = k[2];
			r.on3000(k[0], p -> p.length == 2 || p.length == 3 ? c.read(c.tag("iID_L"), address(p, p.length), size) : status(ERROR));
			r.on3000(k[1], p -> {
				int n = p.length - size;
				return n == 2 || n == 3 ? c.write(c.tag("iID_L"), address(p, n), Arrays.copyOfRange(p, n, p.length)) : status(ERROR);
			});
		}
		// LEGIC
		r.on3000(0x71, p -> c.uid("LEGIC"));
		r.on3000(0x7D, c::transparent);
	}

	// ---- tags and memory ----

	private ReaderState.Tag tag(String family) {
		for (ReaderState.Tag t : s.tags("hf-tag"))
			if (family.equals(t.get("family")))
				return t;
		return null;
	}

	private byte[] uid(String family) {
		ReaderState.Tag t = tag(family);
		return t == null ? status(NO_TAG) : ok(t.bytes("uid"));
	}

	private static int blockSize(ReaderState.Tag t) {
		return t == null ? 4 : t.number("block-size", 4);
	}

	/** Block number from {flags blk}: flag 0x40 adds the given amount. */
	private static int block(byte[] p, int selAdd) {
		return (p[1] & 0xFF) + ((p[0] & 0x40) != 0 ? selAdd : 0);
	}

	private static int address(byte[] p, int n) {
		int a = 0;
		for (int i = 0; i < n; i++)
			a = a << 8 | (p[i] & 0xFF);
		return a;
	}

	private static byte[] memory(ReaderState.Tag t) {
		byte[] m = t.bytes("memory");
		return m == null ? new byte[0] : m;
	}

	/** size bytes of the block, null if the block lies outside the memory. */
	private static byte[] block(ReaderState.Tag t, int block, int size) {
		byte[] m = memory(t);
		int a = block * size;
		return size <= 0 || a + size > m.length ? null : Arrays.copyOfRange(m, a, a + size);
	}

	private static boolean locked(ReaderState.Tag t, int block) {
		String l = t.get("locked");
		return l != null && Arrays.asList(l.split(",")).contains(Integer.toString(block));
	}

	/** Writes whole blocks of data.length bytes; false if outside the memory or locked. */
	private static boolean store(ReaderState.Tag t, int block, byte[] data) {
		byte[] m = memory(t);
		int a = block * data.length;
		if (data.length == 0 || a + data.length > m.length || locked(t, block))
			return false;
		System.arraycopy(data, 0, m, a, data.length);
		t.set("memory", m);
		return true;
	}

	private byte[] read(ReaderState.Tag t, int block, int size) {
		if (t == null)
			return status(NO_TAG);
		byte[] b = block(t, block, size);
		return b == null ? status(ERROR) : ok(b);
	}

	private byte[] write(ReaderState.Tag t, int block, byte[] data) {
		if (t == null)
			return status(NO_TAG);
		return store(t, block, data) ? ok() : status(ERROR);
	}

	private byte[] lock(ReaderState.Tag t, int block) {
		if (t == null)
			return status(NO_TAG);
		if (block(t, block, blockSize(t)) == null)
			return status(ERROR);
		if (!locked(t, block))
			t.attrs.merge("locked", Integer.toString(block), (a, b) -> a + "," + b);
		return ok();
	}

	/** 16 bytes from the block on (4 blocks of 4), wrapping at the end of the memory as ISO14443A tags do. */
	private static byte[] sixteen(ReaderState.Tag t, int block) {
		byte[] m = memory(t);
		if (block * 4 >= m.length)
			return null;
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++)
			r[i] = m[(block * 4 + i) % m.length];
		return r;
	}

	private byte[] read16(ReaderState.Tag t, int block) {
		if (t == null)
			return status(NO_TAG);
		byte[] b = sixteen(t, block);
		return b == null ? status(ERROR) : ok(b);
	}

	// ---- ISO15693 ----

	private byte[] rwBlocks15693(byte[] p) {
		if (p.length < 5 || p.length < 5 + (p[4] & 0xFF))
			return status(ERROR);
		int len = p[2] & 0xFF, start = p[3] & 0xFF, uidLen = p[4] & 0xFF, pos = 5 + uidLen;
		ReaderState.Tag t = tag("ISO15693");
		if (t == null || uidLen > 0 && !Arrays.equals(t.bytes("uid"), Arrays.copyOfRange(p, 5, pos)))
			return status(NO_TAG);
		if (p[0] == 0x00 && p.length > pos && len > 0) {
			int count = (p[pos] & 0xFF) / len;
			byte[] r = new byte[count * len];
			for (int i = 0; i < count; i++) {
				byte[] b = block(t, start + i, len);
				if (b == null)
					return status(ERROR);
				System.arraycopy(b, 0, r, i * len, len);
			}
			return ok(r);
		}
		if (p[0] != 0x01 || p.length <= pos || len == 0 || p.length != pos + 1 + (p[pos] & 0xFF) || (p[pos] & 0xFF) % len != 0)
			return status(ERROR);
		for (int i = pos + 1, b = start; i < p.length; i += len, b++)
			if (block(t, b, len) == null || locked(t, b))
				return status(ERROR);
		for (int i = pos + 1, b = start; i < p.length; i += len, b++)
			store(t, b, Arrays.copyOfRange(p, i, i + len));
		return ok();
	}

	/** The tag's answer to an ISO15693 command (flags byte first), null if no tag answers. */
	private byte[] tag15693(byte[] c) {
		if (c.length < 2)
			return null;
		int pos = 2;
		ReaderState.Tag t = tag("ISO15693");
		if ((c[0] & 0x20) != 0) {
			pos = 10;
			t = null;
			for (ReaderState.Tag x : s.tags("hf-tag"))
				if ("ISO15693".equals(x.get("family")) && c.length >= pos && Arrays.equals(x.bytes("uid"), Arrays.copyOfRange(c, 2, pos)))
					t = x;
		}
		if (t == null)
			return null;
		int bs = blockSize(t);
		if (c[1] == 0x20 && c.length == pos + 1) {
			byte[] b = block(t, c[pos] & 0xFF, bs);
			return b == null ? new byte[]{1, 0x10} : concat(new byte[1], b);
		}
		if (c[1] == 0x23 && c.length == pos + 2) {
			byte[] r = new byte[1];
			for (int i = 0; i <= (c[pos + 1] & 0xFF); i++) {
				byte[] b = block(t, (c[pos] & 0xFF) + i, bs);
				if (b == null)
					return new byte[]{1, 0x10};
				r = concat(r, b);
			}
			return r;
		}
		if (c[1] == 0x21 && c.length == pos + 1 + bs) {
			int blk = c[pos] & 0xFF;
			if (block(t, blk, bs) == null)
				return new byte[]{1, 0x10};
			return store(t, blk, Arrays.copyOfRange(c, pos + 1, c.length)) ? new byte[1] : new byte[]{1, 0x12};
		}
		return new byte[]{1, 0x0F};
	}

	private byte[] inventory15693(byte[] c) {
		int bits = c.length > 0 ? c[0] & 0xFF : 0;
		if (bits > 60 || c.length > 0 && c.length - 1 < (bits + 7) / 8)
			return status(ERROR);
		long mask = 0;
		for (int i = 1; i < c.length && i <= 8; i++)
			mask |= (c[i] & 0xFFL) << (8 * (i - 1));
		long bitMask = (1L << bits) - 1;
		List<List<byte[]>> slots = new ArrayList<>();
		for (int i = 0; i < 16; i++)
			slots.add(new ArrayList<>());
		for (ReaderState.Tag t : s.tags("hf-tag")) {
			byte[] uid = t.bytes("uid");
			if (!"ISO15693".equals(t.get("family")) || uid == null || uid.length != 8)
				continue;
			long v = 0;
			for (int i = 0; i < 8; i++)
				v |= (uid[i] & 0xFFL) << (8 * i);
			if ((v & bitMask) == (mask & bitMask))
				slots.get((int) (v >>> bits) & 0x0F).add(uid);
		}
		byte[] uids = new byte[1], coll = new byte[1];
		for (int i = 0; i < 16; i++) {
			if (slots.get(i).size() == 1) {
				uids[0]++;
				uids = concat(uids, slots.get(i).get(0));
			} else if (slots.get(i).size() > 1) {
				coll[0]++;
				coll = concat(coll, new byte[]{(byte) i});
			}
		}
		if (uids[0] == 0 && coll[0] == 0)
			return ok();
		byte[] r = concat(uids, coll);
		r = concat(new byte[1], r);
		r[0] = (byte) (coll[0] > 0 ? COLLISION : 0);
		return r;
	}

	// ---- ISO14443A ----

	private byte[] allUids14443A() {
		byte[] r = new byte[1];
		for (ReaderState.Tag t : s.tags("hf-tag")) {
			if (!"ISO14443A".equals(t.get("family")))
				continue;
			byte[] uid = t.bytes("uid");
			r[0]++;
			r = concat(concat(r, new byte[]{(byte) uid.length}), uid);
		}
		return r[0] == 0 ? status(NO_TAG) : ok(r);
	}

	private byte[] command14443A(byte[] p) {
		if (p.length < 1)
			return status(ERROR);
		switch (p[0] & 0xFF) {
			case 0x00:
				selected14443A = null;
				for (ReaderState.Tag t : s.tags("hf-tag"))
					if ("ISO14443A".equals(t.get("family")) && p.length > 1 && p.length == 2 + (p[1] & 0xFF)
							&& Arrays.equals(t.bytes("uid"), Arrays.copyOfRange(p, 2, p.length)))
						selected14443A = t;
				return selected14443A == null ? status(NO_TAG) : ok();
			case 0x60:
				return selected14443A == null || !s.tags.contains(selected14443A) ? status(NO_TAG)
						: p.length == 2 ? read16(selected14443A, p[1] & 0xFF) : status(ERROR);
			case 0x80:
				return selected14443A == null || !s.tags.contains(selected14443A) ? status(NO_TAG)
						: p.length == 6 ? write(selected14443A, p[1] & 0xFF, Arrays.copyOfRange(p, 2, 6)) : status(ERROR);
			case 0xE0:
			case 0xF0:
				selected14443A = null;
				return ok();
			default:
				return status(ERROR);
		}
	}

	/** UID bytes of a cascade level (1..3): 4 bytes, led by the cascade tag 0x88 while the UID goes on. */
	private static byte[] cascade(byte[] uid, int level) {
		int levels = uid.length <= 4 ? 1 : uid.length <= 7 ? 2 : 3;
		if (level > levels)
			return null;
		if (level == levels)
			return Arrays.copyOfRange(uid, uid.length - 4, uid.length);
		byte[] r = new byte[4];
		r[0] = (byte) 0x88;
		System.arraycopy(uid, (level - 1) * 3, r, 1, 3);
		return r;
	}

	private static byte bcc(byte[] four) {
		return (byte) (four[0] ^ four[1] ^ four[2] ^ four[3]);
	}

	/** The tag's answer to an ISO14443A command, null if no tag answers. */
	private byte[] tag14443A(byte[] c) {
		ReaderState.Tag t = tag("ISO14443A");
		if (t == null || c.length == 0)
			return null;
		byte[] uid = t.bytes("uid");
		int cmd = c[0] & 0xFF, level = cmd == 0x93 ? 1 : cmd == 0x95 ? 2 : cmd == 0x97 ? 3 : 0;
		if (cmd == 0x26 && c.length == 1)
			return new byte[]{(byte) (uid.length <= 4 ? 0x04 : uid.length <= 7 ? 0x44 : 0x84), 0x00};
		if (level > 0 && c.length >= 2) {
			byte[] four = cascade(uid, level);
			if (four == null)
				return null;
			if (c[1] == 0x20 && c.length == 2)
				return concat(four, new byte[]{bcc(four)});
			if (c[1] == 0x70 && c.length == 7 && Arrays.equals(Arrays.copyOfRange(c, 2, 7), concat(four, new byte[]{bcc(four)})))
				return new byte[]{cascade(uid, level + 1) != null ? 0x04 : (byte) t.number("sak", 0)};
			return null;
		}
		if (cmd == 0x60 && c.length == 1)
			return t.bytes("version");
		if (cmd == 0x30 && c.length == 2)
			return sixteen(t, c[1] & 0xFF);
		if (cmd == 0xA2 && c.length == 6)
			return store(t, c[1] & 0xFF, Arrays.copyOfRange(c, 2, 6)) ? new byte[]{0x0A} : null;
		return null;
	}

	// ---- transparent 0x7D ----

	private byte[] transparent(byte[] p) {
		if (p.length < 8)
			return status(ERROR);
		byte[] c = Arrays.copyOfRange(p, 8, p.length);
		int mode = p[0] & 0xFF, protocol = p[1] & 0xFF;
		if (mode == 0x82 && protocol == 0x01)
			return inventory15693(c);
		if (mode != 0x02 || protocol != 0x01 && protocol != 0x02)
			return status(ERROR);
		byte[] a = protocol == 0x01 ? tag15693(c) : tag14443A(c);
		return a == null ? status(NO_TAG) : ok(a);
	}
}
