// Stand-in for the RFID reader device (not the product): the LEGIC tag commands (OS40 and OS50 sets) it models.
package standin.reader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.NO_TAG;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/**
 * Request bytes p = data and extra after L OPC. The tags are the state's hf-tag lines; a search kind picks a family:
 * 0 LEGIC (LEGIC RF), 1 ISO15693, 2 ISO14443A, 3 ISO14443B. "Nothing found / no tag" is status 0x24.
 * The file's uid is the UID the library hands its callers.
 * <pre>
 * 0x01 OS40 searchTxp {kind}          -> count {len uid}*   (ISO15693 UIDs byte-reversed, E0 first as on the air)
 * 0x3D OS50 search 00 01 {kind}       -> {00 L {01 len uid}}*  one TLV of type 0 per tag, holding the UID TLV of type 1
 * 0x02 OS40 selectTxp {kind index x x}, 0x3E OS50 select 00 04 {kind index x x}: the index-th tag of that family
 * 0x03 OS40 / 0x19 OS50 searchSegment {N offset len} {data}: of the selected tag, segment N (tag key segmentN=HEX)
 *      if its bytes at offset equal data
 * 0x05 read {addrH addrL len} -> {len} data ; 0x04 write {addrH addrL len} {data}: in the found segment (else 0x01)
 * 0x08 OS40 envelope {len} {frame}, 0x21 OS50 envelope 00 len {frame}: ISO15693 frame to the selected ISO15693 tag
 *      frame = flags cmd [uid(8) if flags &amp; 0x20] block [data] crc(2); cmd 0x20 read, 0x21 write, 0x22 lock,
 *      0x23 read multiple (block, count-1); answer {len} {flags data… crc(2)}, flags 00 = ok,
 *      01 + error 0x10 (no such block) / 0x12 (block locked); locked blocks are kept in tag key locked=N,N…
 *      crc = ISO15693 CRC (the complement of StandInReader's CRC, low byte first); request CRCs are not checked
 * </pre>
 * A search selects the first tag it finds (the transponder is then addressable), a select the chosen one;
 * either drops the found segment; a selected tag taken out of the field (ReaderState.tags) answers no more.
 * applState is ReaderCommandsLegic's.
 */
final class CommandsLegicTags {

	private static final String[] FAMILIES = {"LEGIC", "ISO15693", "ISO14443A", "ISO14443B"};

	private final ReaderState s;
	private ReaderState.Tag selected;
	private String segment;

	private CommandsLegicTags(ReaderState s) {
		this.s = s;
	}

	static void install(StandInReader r) {
		CommandsLegicTags c = new CommandsLegicTags(r.state());
		r.onLegic(0x01, p -> p.length == 1 ? c.searchOs40(p[0]) : status(ERROR));
		r.onLegic(0x3D, p -> p.length == 3 && p[0] == 0 && p[1] == 1 ? c.searchOs50(p[2]) : status(ERROR));
		r.onLegic(0x02, p -> p.length == 4 ? c.select(p[0], p[1]) : status(ERROR));
		r.onLegic(0x3E, p -> p.length == 6 && p[0] == 0 && p[1] == 4 ? c.select(p[2], p[3]) : status(ERROR));
		r.onLegic(0x03, c::searchSegment);
		r.onLegic(0x19, c::searchSegment);
		r.onLegic(0x05, c::read);
		r.onLegic(0x04, c::write);
		r.onLegic(0x08, p -> p.length > 0 && (p[0] & 0xFF) == p.length - 1 ? c.envelope(p, 1) : status(ERROR));
		r.onLegic(0x21, p -> p.length > 1 && p[0] == 0 && (p[1] & 0xFF) == p.length - 2 ? c.envelope(p, 2) : status(ERROR));
	}

	private List<ReaderState.Tag> family(int kind) {
		List<ReaderState.Tag> l = new ArrayList<>();
		if (kind >= 0 && kind < FAMILIES.length)
			for (ReaderState.Tag t : s.tags("hf-tag"))
				if (FAMILIES[kind].equals(t.get("family")))
					l.add(t);
		return l;
	}

	private byte[] searchOs40(int kind) {
		List<ReaderState.Tag> tags = family(kind);
		if (select(kind, 0)[0] != 0)
			return status(NO_TAG);
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		a.write(0);
		a.write(tags.size());
		for (ReaderState.Tag t : tags) {
			byte[] uid = t.bytes("uid");
			if (kind == 1)
				uid = reversed(uid);
			a.write(uid.length);
			a.writeBytes(uid);
		}
		return a.toByteArray();
	}

	private byte[] searchOs50(int kind) {
		List<ReaderState.Tag> tags = family(kind);
		if (select(kind, 0)[0] != 0)
			return status(NO_TAG);
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		a.write(0);
		for (ReaderState.Tag t : tags) {
			byte[] uid = t.bytes("uid");
			a.write(0);
			a.write(uid.length + 2);
			a.write(1);
			a.write(uid.length);
			a.writeBytes(uid);
		}
		return a.toByteArray();
	}

	private byte[] select(int kind, int index) {
		List<ReaderState.Tag> tags = family(kind);
		selected = index >= 0 && index < tags.size() ? tags.get(index) : null;
		segment = null;
		return selected == null ? status(NO_TAG) : ok();
	}

	/** The selected tag is still in the field. */
	private boolean present() {
		return selected != null && s.tags.contains(selected);
	}

	/** {N offset len} {data}: segment N of the selected tag, if data stands at offset. */
	private byte[] searchSegment(byte[] p) {
		if (p.length < 3 || (p[2] & 0xFF) != p.length - 3)
			return status(ERROR);
		segment = null;
		byte[] seg = present() ? selected.bytes("segment" + (p[0] & 0xFF)) : null;
		int off = p[1] & 0xFF, n = p.length - 3;
		if (seg == null || off + n > seg.length
				|| !Arrays.equals(Arrays.copyOfRange(seg, off, off + n), Arrays.copyOfRange(p, 3, p.length)))
			return status(NO_TAG);
		segment = "segment" + (p[0] & 0xFF);
		return ok();
	}

	private byte[] read(byte[] p) {
		if (p.length != 3 || segment == null || !present())
			return status(ERROR);
		byte[] seg = selected.bytes(segment);
		int adr = (p[0] & 0xFF) << 8 | (p[1] & 0xFF), n = p[2] & 0xFF;
		if (adr + n > seg.length)
			return status(ERROR);
		byte[] a = new byte[n + 2];
		a[1] = (byte) n;
		System.arraycopy(seg, adr, a, 2, n);
		return a;
	}

	private byte[] write(byte[] p) {
		if (p.length < 3 || (p[2] & 0xFF) != p.length - 3 || segment == null || !present())
			return status(ERROR);
		byte[] seg = selected.bytes(segment);
		int adr = (p[0] & 0xFF) << 8 | (p[1] & 0xFF);
		if (adr + p.length - 3 > seg.length)
			return status(ERROR);
		System.arraycopy(p, 3, seg, adr, p.length - 3);
		selected.set(segment, seg);
		return ok();
	}

	/** The ISO15693 frame from p[from] on, to the selected ISO15693 tag. */
	private byte[] envelope(byte[] p, int from) {
		if (!present() || !"ISO15693".equals(selected.get("family")))
			return status(NO_TAG);
		byte[] f = Arrays.copyOfRange(p, from, p.length);
		int pos = (f.length > 0 && (f[0] & 0x20) != 0) ? 10 : 2;
		if (f.length < pos + 3)
			return status(ERROR);
		byte[] mem = selected.bytes("memory");
		int bs = selected.number("block-size", 4), block = f[pos] & 0xFF, count = 1;
		String locked = "," + selected.attrs.getOrDefault("locked", "") + ",";
		byte[] data = Arrays.copyOfRange(f, pos + 1, f.length - 2), iso;
		switch (f[1]) {
			case 0x23:
				count = data.length > 0 ? (data[0] & 0xFF) + 1 : 1;
				// fall through
			case 0x20:
				if ((block + count) * bs > mem.length)
					iso = isoError(0x10);
				else {
					iso = new byte[1 + count * bs];
					System.arraycopy(mem, block * bs, iso, 1, count * bs);
				}
				break;
			case 0x21:
				if ((block + 1) * bs > mem.length || data.length != bs)
					iso = isoError(0x10);
				else if (locked.contains("," + block + ","))
					iso = isoError(0x12);
				else {
					System.arraycopy(data, 0, mem, block * bs, bs);
					selected.set("memory", mem);
					iso = new byte[1];
				}
				break;
			case 0x22:
				if ((block + 1) * bs > mem.length)
					iso = isoError(0x10);
				else {
					if (!locked.contains("," + block + ","))
						selected.attrs.put("locked", (locked.length() > 2 ? locked.substring(1) : "") + block);
					iso = new byte[1];
				}
				break;
			default:
				iso = isoError(0x01);
		}
		byte[] a = new byte[iso.length + 4];
		a[1] = (byte) (iso.length + 2);
		System.arraycopy(iso, 0, a, 2, iso.length);
		int crc = ~StandInReader.crc16(iso, iso.length);
		a[a.length - 2] = (byte) crc;
		a[a.length - 1] = (byte) (crc >> 8);
		return a;
	}

	private static byte[] isoError(int code) {
		return new byte[]{0x01, (byte) code};
	}

	private static byte[] reversed(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[b.length - 1 - i];
		return r;
	}
}
