// Stand-in for the RFID reader device (not the product): the sensor commands, answered from the
// sensor-tag lines of the reader state (their raw values; the reader does no conversion).
package standin.reader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.NO_TAG;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/**
 * Sensor tags: {@code sensor-tag: kind=K tag=HEX value=HEX [calibration=HEX]}. Several lines of one sensor
 * (same kind and tag) answer in turn, one per read, so two lines give two successive measurements.
 * <pre>
 * 3000 0xBD {type}: kind=telid; tag = the transponder info block, value = the sensor value bytes,
 *       calibration = the calibration bytes (pressure sensors). Answer data:
 *       [n] tag [m] value [k] calibration (k = 0 without one); 0x24 if no telid sensor.
 * v4 0x30 0xB0 {01 type [00]} uii: kind=temperature, tag = the UII (no PC); types 2 and 4 carry the 00.
 *       Answer data: value (the raw 16-bit word); 0x24 if no such sensor.
 * v4 0x30 0xD4 {00 sub} data: direct commands to one uhf-tag (CommandsV4Tags answers the other memory accesses):
 *       00 uii            select the tag: answer a fresh 2-byte handle (RN16); 0x24 if no uhf-tag has this UII
 *       01                leave direct mode (deselect)
 *       A2 h h 03 0000010C 00 ch 01   kind=io: write ch to the sensor-control word (user word 0x10C)
 *       A1 h h 03 0000010C 00 01      kind=io: read that word: h h 00 S, S bit 3 = the state of sensor ch,
 *                                     value = one byte of sensor states, bit ch = sensor ch
 *       a handle other than the selected tag's, or another word, gets 0x24.
 * </pre>
 */
final class SensorCommands {
	private final ReaderState s;
	private final Map<String, Integer> turns = new HashMap<>();
	private final Random random = new Random();
	private ReaderState.Tag selected, io;
	private byte[] handle;
	private int channel = -1;

	private SensorCommands(ReaderState s) {
		this.s = s;
	}

	static void install(StandInReader r) {
		SensorCommands c = new SensorCommands(r.state());
		r.on3000(0xBD, p -> p.length == 1 ? c.telid() : status(ERROR));
		r.onV4(0x30, 0xB0, c::temperature);
		r.onV4(0x30, 0xD4, c::direct);
	}

	/** The next line of this sensor (kind and tag), in turn; null if there is none. */
	private ReaderState.Tag next(String kind, byte[] tag) {
		List<ReaderState.Tag> lines = s.tags("sensor-tag");
		lines.removeIf(t -> !kind.equals(t.get("kind")) || tag != null && !Arrays.equals(tag, t.bytes("tag")));
		if (lines.isEmpty())
			return null;
		String key = kind + Arrays.toString(tag);
		int turn = turns.merge(key, 1, Integer::sum) - 1;
		return lines.get(turn % lines.size());
	}

	private byte[] telid() {
		ReaderState.Tag t = next("telid", null);
		if (t == null)
			return status(NO_TAG);
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		d.write(0);
		for (String key : new String[]{"tag", "value", "calibration"}) {
			byte[] b = t.bytes(key) == null ? new byte[0] : t.bytes(key);
			d.write(b.length);
			d.writeBytes(b);
		}
		return d.toByteArray();
	}

	private byte[] temperature(byte[] p) {
		if (p.length < 2 || p[0] != 1 || p[1] < 1 || p[1] > 4)
			return status(ERROR);
		ReaderState.Tag t = next("temperature", Arrays.copyOfRange(p, p[1] % 2 == 0 ? 3 : 2, p.length));
		return t == null ? status(NO_TAG) : ok(t.bytes("value"));
	}

	private byte[] direct(byte[] p) {
		if (p.length < 2 || p[0] != 0)
			return status(ERROR);
		byte[] d = Arrays.copyOfRange(p, 2, p.length);
		switch (p[1] & 0xFF) {
			case 0x00:
				selected = null;
				for (ReaderState.Tag t : s.tags("uhf-tag"))
					if (Arrays.equals(d, t.bytes("uii")))
						selected = t;
				if (selected == null)
					return status(NO_TAG);
				io = next("io", d);
				channel = -1;
				handle = new byte[2];
				random.nextBytes(handle);
				return ok(handle);
			case 0x01:
				selected = null;
				return ok();
			case 0xA2:
				if (!control(d) || d.length != 10)
					return status(NO_TAG);
				channel = d[9] == 1 ? d[8] : -1;
				return ok(handle);
			case 0xA1:
				if (!control(d))
					return status(NO_TAG);
				int level = channel < 0 ? 0 : io.bytes("value")[0] >> channel & 1;
				return ok(handle[0], handle[1], (byte) 0, (byte) (level << 3));
			default:
				return status(ERROR);
		}
	}

	/** The selected io tag's handle and its sensor-control word, bank 3 word 0x10C. */
	private boolean control(byte[] d) {
		return selected != null && io != null && d.length >= 9 && d[0] == handle[0] && d[1] == handle[1]
				&& Arrays.equals(Arrays.copyOfRange(d, 2, 7), new byte[]{3, 0, 0, 1, 0x0C});
	}
}
