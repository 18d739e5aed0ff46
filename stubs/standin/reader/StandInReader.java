// Stand-in for the RFID reader device (not the product): a plain device model that answers the frames
// the library writes, computed from a ReaderState. Pure Java, no Android, no classes of the product.
package standin.reader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Framing, CRC, dispatch and the port registry of the stand-in reader.
 * <pre>
 * Frames read on one link (kind chosen by the first byte):
 *   0x01  3000 request   01 CMD N p… CRC_L CRC_H (total N+5); on Bluetooth one SEQ byte (0x10..0xDF) follows the CRC
 *   0x02  v4 request     02 SEQ LEN_H LEN_L GROUP CMD0 CMD1 params/data… CRC_L CRC_H (total LEN+4)
 *   other LEGIC request  L OPC data… CRC_H CRC_L (total L+1); also nested as the data of v4 group 0x70 cmd 0xD0 (GET)
 *   0x7E  script data    7E data… (sendScriptData) while no script runs: the rest of one write when shorter than a LEGIC frame is
 *                        taken without an answer
 *   '~'   raw SPC text while a script runs: all bytes at hand are one request (see ServiceCommands)
 * Answers:
 *   3000   [SEQ] 01 CMD N STATUS data… CRC_L CRC_H   (N = 1+|data|; SEQ prefix only if the request carried one)
 *   v4     02 SEQ(echo) LEN_H LEN_L STATUS data… CRC_L CRC_H
 *   LEGIC  L OPC STATUS data… CRC_H CRC_L
 * CRC-16: poly 0x8408 (reflected 0x1021), init 0xFFFF, no final xor, over all bytes before the CRC.
 * A frame with a bad CRC is dropped without an answer; a command no handler models gets status 0x01.
 * A SEQ byte that arrives alone after a 3000 frame that ended a receive() call is dropped
 * (the answer went out without the prefix, which the library accepts as well).
 * </pre>
 * Handlers get the request bytes after the command code(s) (v4: params and data; 3000: p0 p1 p2;
 * LEGIC: data and extra) and return STATUS followed by the answer data (see {@link #ok}, {@link #status}).
 */
public class StandInReader {

	/** Answers one command: request bytes after the command code in, STATUS + data out (null = not modelled). */
	public interface Handler {
		byte[] handle(byte[] request);
	}

	public static final int OK = 0x00, ERROR = 0x01, NO_TAG = 0x24, LICENCE_INVALID = 0x5C;
	/** What a v4 handler returns for a send-only command: no answer frame. */
	public static final byte[] NO_ANSWER = new byte[0];

	private static final Map<String, StandInReader> PORTS = new ConcurrentHashMap<>();

	private final ReaderState state;
	private final Map<Integer, Handler> v4 = new HashMap<>(), p3000 = new HashMap<>(), legic = new HashMap<>();
	private Consumer<byte[]> out = b -> { };
	private byte[] buf = new byte[256];
	private int len;
	private boolean lateSeqPossible;
	private Handler spcText;

	public StandInReader(ReaderState state) {
		this.state = state;
		onV4(0x70, 0xD0, this::legicTransparent);
		// one line per command family; add new families here
		ReaderCommandsV4.install(this);
		ReaderCommands3000.install(this);
		ReaderCommandsLegic.install(this);
		IdentifyCommands.install(this);
		SensorCommands.install(this);
		CommandsV4Tags.install(this); // after SensorCommands: extends its direct commands
		Commands3000Tags.install(this);
		ServiceCommands.install(this);
		CommandsLegicTags.install(this);
	}

	/** Reader with the state file named by system property standin.reader.file, else the classpath default. */
	public static StandInReader fromDefaultFile() {
		String file = System.getProperty("standin.reader.file");
		try (InputStream in = file != null ? new FileInputStream(file)
				: StandInReader.class.getResourceAsStream("/standin/reader/default-reader.txt")) {
			if (in == null)
				throw new IllegalStateException("resource /standin/reader/default-reader.txt not found");
			return new StandInReader(ReaderState.load(in));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read reader state " + file, e);
		}
	}

	public ReaderState state() {
		return state;
	}

	// ---- registry of plugged-in readers (USB: UsbDevice.getDeviceName(); Bluetooth: the MAC) ----

	public static void plug(String address, StandInReader r) {
		PORTS.put(address, r);
	}

	public static StandInReader at(String address) {
		return address == null ? null : PORTS.get(address);
	}

	public static void unplug(String address) {
		PORTS.remove(address);
	}

	// ---- handler registration ----

	public void onV4(int group, int cmd, Handler h) {
		v4.put((group & 0xFF) << 8 | (cmd & 0xFF), h);
	}

	/** The handler registered so far for a v4 command, null if none (for a family that extends another's). */
	public Handler v4Handler(int group, int cmd) {
		return v4.get((group & 0xFF) << 8 | (cmd & 0xFF));
	}

	public void on3000(int cmd, Handler h) {
		p3000.put(cmd & 0xFF, h);
	}

	/** Raw SPC text: while a script runs, bytes written at once that start with '~' are one request. */
	public void onSpcText(Handler h) {
		spcText = h;
	}

	public void onLegic(int opcode, Handler h) {
		legic.put(opcode & 0xFF, h);
	}

	public static byte[] ok(byte... data) {
		byte[] r = new byte[data.length + 1];
		System.arraycopy(data, 0, r, 1, data.length);
		return r;
	}

	public static byte[] status(int status) {
		return new byte[]{(byte) status};
	}

	/** The parts one after another; null parts are left out. */
	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] b : parts)
			if (b != null)
				o.writeBytes(b);
		return o.toByteArray();
	}

	// ---- the link ----

	public synchronized void setOutput(Consumer<byte[]> out) {
		this.out = out;
	}

	/** Sends a frame from the reader side (SPC script data, heartbeats) to the output as it is. */
	public synchronized void push(byte[] frame) {
		out.accept(frame.clone());
	}

	/** Bytes the host wrote to the reader; complete frames are answered, the rest is kept. */
	public synchronized void receive(byte[] bytes) {
		if (len + bytes.length > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + bytes.length));
		System.arraycopy(bytes, 0, buf, len, bytes.length);
		len += bytes.length;
		while (len > 0) {
			int b0 = buf[0] & 0xFF;
			if (lateSeqPossible) {
				lateSeqPossible = false;
				if (isSeq(b0)) {
					consume(1);
					continue;
				}
			}
			int n;
			if (b0 == 0x01) {
				if (len < 3)
					return;
				n = (buf[2] & 0xFF) + 5;
			} else if (b0 == 0x02) {
				if (len < 4)
					return;
				n = ((buf[2] & 0xFF) << 8 | (buf[3] & 0xFF)) + 4;
			} else if (b0 == '~' && spcText != null && state.scriptRunning) {
				byte[] text = Arrays.copyOf(buf, len);
				consume(len);
				out.accept(spcText.handle(text));
				continue;
			} else {
				n = b0 + 1;
				if (n < 4) { // no LEGIC frame is this short: skip the byte
					consume(1);
					continue;
				}
			}
			if (len < n) {
				if (b0 == 0x7E) // script data 7E data… (no answer) ends with its write; a LEGIC frame this long comes whole
					consume(len);
				return;
			}
			byte[] f = Arrays.copyOf(buf, n);
			int seq = -1;
			if (b0 == 0x01) {
				if (len == n)
					lateSeqPossible = true;
				else if (isSeq(buf[n] & 0xFF))
					seq = buf[n++] & 0xFF;
			}
			consume(n);
			byte[] answer = answer(f, seq);
			if (answer != null)
				out.accept(answer);
		}
	}

	private static boolean isSeq(int b) {
		return b >= 0x10 && b <= 0xDF;
	}

	private void consume(int n) {
		System.arraycopy(buf, n, buf, 0, len - n);
		len -= n;
	}

	private byte[] answer(byte[] f, int seq) {
		int n = f.length;
		if (f[0] == 0x01) {
			if (!crcOk(f, true))
				return null;
			byte[] a = frame3000(f[1], run(p3000.get(f[1] & 0xFF), Arrays.copyOfRange(f, 3, n - 2)));
			if (seq < 0)
				return a;
			byte[] p = new byte[a.length + 1];
			p[0] = (byte) seq;
			System.arraycopy(a, 0, p, 1, a.length);
			return p;
		}
		if (f[0] == 0x02) {
			if (n < 9 || !crcOk(f, true))
				return null;
			byte[] a = run(v4.get((f[4] & 0xFF) << 8 | (f[5] & 0xFF)), Arrays.copyOfRange(f, 7, n - 2));
			return a == NO_ANSWER ? null : v4Frame(f[1], a);
		}
		return crcOk(f, false) ? legicAnswer(f) : null;
	}

	private byte[] legicAnswer(byte[] f) {
		return legicFrame(f[1], run(legic.get(f[1] & 0xFF), Arrays.copyOfRange(f, 2, f.length - 2)));
	}

	/** v4 group 0x70 LEGIC_Transparent, GET + a complete LEGIC frame: the answer data is the LEGIC answer frame. */
	private byte[] legicTransparent(byte[] p) {
		if (p.length < 5 || p[0] != 0x01)
			return status(ERROR);
		byte[] f = Arrays.copyOfRange(p, 1, p.length);
		if ((f[0] & 0xFF) + 1 != f.length || !crcOk(f, false))
			return status(ERROR);
		return ok(legicAnswer(f));
	}

	private static byte[] run(Handler h, byte[] request) {
		byte[] r = h == null ? null : h.handle(request);
		return r == null || r.length == 0 && r != NO_ANSWER ? status(ERROR) : r;
	}

	// ---- frame builders (public for pushed frames); statusAndData = STATUS followed by the data ----

	public static byte[] v4Frame(int seq, byte[] statusAndData) {
		int n = statusAndData.length + 2;
		byte[] f = new byte[n + 4];
		f[0] = 0x02;
		f[1] = (byte) seq;
		f[2] = (byte) (n >> 8);
		f[3] = (byte) n;
		System.arraycopy(statusAndData, 0, f, 4, statusAndData.length);
		return withCrc(f, true);
	}

	public static byte[] frame3000(int cmd, byte[] statusAndData) {
		byte[] f = new byte[statusAndData.length + 5];
		f[0] = 0x01;
		f[1] = (byte) cmd;
		f[2] = (byte) statusAndData.length;
		System.arraycopy(statusAndData, 0, f, 3, statusAndData.length);
		return withCrc(f, true);
	}

	public static byte[] legicFrame(int opcode, byte[] statusAndData) {
		byte[] f = new byte[statusAndData.length + 4];
		f[0] = (byte) (f.length - 1);
		f[1] = (byte) opcode;
		System.arraycopy(statusAndData, 0, f, 2, statusAndData.length);
		return withCrc(f, false);
	}

	// ---- CRC ----

	static int crc16(byte[] b, int count) {
		int crc = 0xFFFF;
		for (int i = 0; i < count; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		return crc;
	}

	private static byte[] withCrc(byte[] f, boolean lowFirst) {
		int c = crc16(f, f.length - 2);
		f[f.length - 2] = (byte) (lowFirst ? c : c >> 8);
		f[f.length - 1] = (byte) (lowFirst ? c >> 8 : c);
		return f;
	}

	private static boolean crcOk(byte[] f, boolean lowFirst) {
		int c = crc16(f, f.length - 2), a = f[f.length - 2] & 0xFF, b = f[f.length - 1] & 0xFF;
		return c == (lowFirst ? a | b << 8 : a << 8 | b);
	}
}
