// Stand-in for the RFID reader device (not the product): the LEGIC reader commands it models.
package standin.reader;

import java.util.Arrays;

import static standin.reader.StandInReader.ERROR;
import static standin.reader.StandInReader.ok;
import static standin.reader.StandInReader.status;

/**
 * Request bytes p = data and extra after L OPC. Idle data bytes (IDB) come from the state's legic-idb
 * lines; index 2, unless the file sets it, is 00 00 followed by the ReaderIDInfo bytes.
 */
final class ReaderCommandsLegic {

	static void install(StandInReader r) {
		ReaderState s = r.state();
		r.onLegic(0x00, p -> { // applState {state}; 0 changes nothing; answers the current state
			if (p.length != 1)
				return status(ERROR);
			if (p[0] != 0)
				s.legicApplState = p[0] & 0xFF;
			return ok((byte) s.legicApplState);
		});
		r.onLegic(0x0A, p -> { // getIDB {index}
			if (p.length != 1)
				return status(ERROR);
			byte[] idb = s.legicIdb.get(p[0] & 0xFF);
			if (idb == null && p[0] == 2) {
				idb = new byte[10];
				System.arraycopy(s.readerIdInfo(), 0, idb, 2, 8);
			}
			return idb == null ? status(ERROR) : ok(idb);
		});
		r.onLegic(0x09, p -> { // setIDB {index len data…}
			if (p.length < 2 || (p[1] & 0xFF) != p.length - 2)
				return status(ERROR);
			s.legicIdb.put(p[0] & 0xFF, Arrays.copyOfRange(p, 2, p.length));
			return ok();
		});
	}
}
