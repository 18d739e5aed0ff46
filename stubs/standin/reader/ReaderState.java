// Stand-in for the RFID reader device (not the product): the reader's state, loaded from a text file
// (format documented at the top of default-reader.txt). Reads return it, writes change it in memory.
package standin.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReaderState {

	/** A tag in the field: its line's key ("hf-tag", "uhf-tag", "sensor-tag") and its key=value attributes. */
	public static class Tag {
		public final String kind;
		public final Map<String, String> attrs = new LinkedHashMap<>();

		Tag(String kind) {
			this.kind = kind;
		}

		public String get(String key) {
			return attrs.get(key);
		}

		/** Hex attribute as bytes, null if absent. */
		public byte[] bytes(String key) {
			String v = attrs.get(key);
			return v == null ? null : hex(v);
		}

		public int number(String key, int def) {
			String v = attrs.get(key);
			return v == null ? def : Integer.decode(v);
		}

		public void set(String key, byte[] value) {
			StringBuilder sb = new StringBuilder();
			for (byte b : value)
				sb.append(String.format("%02X", b & 0xFF));
			attrs.put(key, sb.toString());
		}
	}

	public int readerId;
	public byte[] deviceType = new byte[2], hardware = new byte[2], firmware = new byte[3];
	public int protocolFlags;
	public final List<byte[]> asics = new ArrayList<>();
	public int antennaCount = 1, antennaMask = 1;
	public int uhfRegion;
	/** Sparse EEPROM: key = address | configType << 24; bytes never set read as 00. */
	public final TreeMap<Integer, Byte> eeprom = new TreeMap<>();
	public final Map<Integer, byte[]> legicIdb = new TreeMap<>();
	public final List<Tag> tags = new ArrayList<>();
	/** Lines with keys this class does not know, in file order, for later command families. */
	public final Map<String, List<String>> other = new LinkedHashMap<>();

	// runtime state, not in the file
	public int rfState, autoOff, led, legicApplState = 2;
	public boolean scriptRunning, serviceMode;
	/** Flash memory, address to byte; an address not in the map is erased (reads FF). */
	public final TreeMap<Integer, Byte> flash = new TreeMap<>();

	public static ReaderState load(InputStream in) throws IOException {
		ReaderState s = new ReaderState();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		for (int no = 1; (line = r.readLine()) != null; no++) {
			int hash = line.indexOf('#');
			if (hash >= 0)
				line = line.substring(0, hash);
			line = line.trim();
			if (line.isEmpty())
				continue;
			int colon = line.indexOf(':');
			if (colon < 0)
				throw new IllegalArgumentException("line " + no + ": expected 'key: value'");
			try {
				s.set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("line " + no + ": " + e.getMessage(), e);
			}
		}
		s.scriptRunning = s.eepromByte(30) != 0;
		return s;
	}

	private void set(String key, String value) {
		String[] w = value.split("\\s+", 2);
		switch (key) {
			case "reader-id": readerId = Integer.decode(value) & 0xFFFFFF; break;
			case "device-type": deviceType = exactly(2, hex(value)); break;
			case "hardware": hardware = exactly(2, hex(value)); break;
			case "firmware": firmware = exactly(3, hex(value)); break;
			case "protocol-flags": protocolFlags = Integer.decode(value); break;
			case "asic": asics.add(hex(value)); break;
			case "antennas": antennaCount = Integer.decode(w[0]); antennaMask = Integer.decode(w[1]); break;
			case "uhf-region": uhfRegion = Integer.decode(value); break;
			case "eeprom": writeEeprom(Integer.decode(w[0]), hex(w[1])); break;
			case "legic-idb": legicIdb.put(Integer.decode(w[0]), hex(w.length > 1 ? w[1] : "")); break;
			case "hf-tag":
			case "uhf-tag":
			case "sensor-tag":
				Tag t = new Tag(key);
				for (String kv : value.split("\\s+")) {
					int eq = kv.indexOf('=');
					if (eq <= 0)
						throw new IllegalArgumentException("expected key=value, got " + kv);
					t.attrs.put(kv.substring(0, eq), kv.substring(eq + 1));
				}
				tags.add(t);
				break;
			default: other.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	/** Tags of one kind ("hf-tag", "uhf-tag", "sensor-tag") in file order. */
	public List<Tag> tags(String kind) {
		List<Tag> l = new ArrayList<>();
		for (Tag t : tags)
			if (t.kind.equals(kind))
				l.add(t);
		return l;
	}

	/** ReaderIDInfo bytes: ID0 ID1 ID2 (24-bit little-endian) HWcfg HWidx FWmaj FWmin FWbuild. */
	public byte[] readerIdInfo() {
		return new byte[]{(byte) readerId, (byte) (readerId >> 8), (byte) (readerId >> 16),
				hardware[0], hardware[1], firmware[0], firmware[1], firmware[2]};
	}

	/** HardwareInfo bytes: devType[2] hwCfg hwIdx fwMaj fwMin fwBuild protoFlags asicCount {len info}*. */
	public byte[] hardwareInfo() {
		int n = 9;
		for (byte[] a : asics)
			n += 1 + a.length;
		byte[] r = new byte[n];
		System.arraycopy(deviceType, 0, r, 0, 2);
		System.arraycopy(hardware, 0, r, 2, 2);
		System.arraycopy(firmware, 0, r, 4, 3);
		r[7] = (byte) protocolFlags;
		r[8] = (byte) asics.size();
		int i = 9;
		for (byte[] a : asics) {
			r[i++] = (byte) a.length;
			System.arraycopy(a, 0, r, i, a.length);
			i += a.length;
		}
		return r;
	}

	public int eepromByte(int address) {
		Byte b = eeprom.get(address);
		return b == null ? 0 : b & 0xFF;
	}

	public byte[] readEeprom(int address, int count) {
		byte[] r = new byte[count];
		for (int i = 0; i < count; i++)
			r[i] = (byte) eepromByte(address + i);
		return r;
	}

	public void writeEeprom(int address, byte[] data) {
		for (int i = 0; i < data.length; i++)
			eeprom.put(address + i, data[i]);
	}

	/** What a restart does to the runtime state: the script runs again if EEPROM byte 30 selects one. */
	public void restart() {
		rfState = 0;
		scriptRunning = eepromByte(30) != 0;
	}

	/** Hex bytes, spaces allowed: "0A 1b" or "0A1B". */
	public static byte[] hex(String s) {
		s = s.replaceAll("\\s+", "");
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("odd number of hex digits: " + s);
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	private static byte[] exactly(int n, byte[] b) {
		if (b.length != n)
			throw new IllegalArgumentException("expected " + n + " bytes");
		return b;
	}
}
