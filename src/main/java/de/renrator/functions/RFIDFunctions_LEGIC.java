/*
 * Drives a LEGIC RFID reader through a CommunicationInterface, either built here from a port type
 * or supplied by the caller. Call initialize() first to connect with the global port name. Each
 * tag or reader operation then calls ensureReaderReady(), which queries the reader's ID block once
 * and caches the result, and then polls the protocol helper classes until a result arrives or the
 * timeout in GlobalFunctionsParameters runs out. The static system mask selects which protocols
 * are polled. identify() records the detected tag type globally, and getTagParameters() and
 * getTagMaxLength() later read it.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC;
import de.renrator.functions.subfunctions.ISO15693_LEGIC;
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC;
import de.renrator.functions.subfunctions.Reader_LEGIC;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_LEGIC;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.android.DisableHotspotThread;

import java.util.ArrayList;

/**
 * Implements the RFID functions interface for LEGIC readers.
 * 
 */
public class RFIDFunctions_LEGIC implements RFIDFunctionsInterface
{
	public static final Protocol_LEGIC mProtocol_LEGIC = new Protocol_LEGIC();
	private final Context context;
	
	private final CommunicationInterface commHandler;
	/**
	 * Set only by a successful ID-block query in ensureReaderReady() and cleared by
	 * setProtocolType(); while it is true, later commands skip the query. It is volatile so that a
	 * reset made on another thread is seen.
	 */
	private volatile boolean readerVerified = false;
	/**
	 * Set by initialize() and cleared by terminate(), so isConnected() and isConnecting() report
	 * false before initialize() even if the handler itself is connected.
	 */
	private boolean connected = false;

	/**
	 * Instantiates a new instance for specified <i>port type</i>
	 * 
	 * @param context
	 *            Android context
	 * @param portType
	 *            predefined port type or user defined port type.
	 */
	public RFIDFunctions_LEGIC( final Context context, final int portType) {
		this.context = context;
		commHandler = new AND_CommHandler( context, portType );
		// The interface type is static in GlobalFunctionsParameters, so this affects every
		// instance; any value other than 868 passes the UHF check in the tag functions.
		setInterfaceType( 1356 );
		commHandler.setBaudrate(115200);
	}
	
	/**
	 * Instantiates with a defined communication handle.
	 * 
	 * @param commHandler
	 *            handle for communication interface
	 */
	RFIDFunctions_LEGIC( final CommunicationInterface commHandler, final Context context ) {
		// This constructor sets neither the interface type nor the baud rate; the type stays as
		// left globally, and ensureReaderReady() sets the baud rate before the first reader
		// command.
		this.commHandler = commHandler;
		this.context = context;
	}

	@Override
	public void initialize() throws MssException { 
	    // connected becomes true only if connect() returns without throwing; with a null handler
	    // nothing happens and no exception is raised.
	    if( commHandler != null ) {
            commHandler.connect( GlobalParameters.PortName);
            connected = true;
        }
	}

    public boolean isConnected() {
        // Both flags must hold before the handler is asked, so a null handler or a terminated
        // instance gives false without a call.
        return (commHandler != null && connected) ? commHandler.isConnected() : false;
    }

    public boolean isConnecting() {
        return (commHandler != null && connected) ? commHandler.isConnecting() : false;
    }

    public int getPortType() {
        return commHandler.getPortType();
    }

	@Override
	public void terminate() {
    	if( commHandler != null ) {
    		commHandler.disconnect();
    		connected = false;
    	}		
	}
	
	@Override
	public CommunicationInterface getCommunicationHandle() {
		return commHandler;
	}

	@Override
	public void setPortName(String name) {
		// The port name is a static global shared by all instances and is only read when
		// initialize() connects.
		GlobalParameters.PortName = name;
	}

	@Override
	public String getPortName() {
		return GlobalParameters.PortName;
	}

	/**
	 * Sets the timeout used by the tag functions.
	 * 
	 * @param t_ms
	 *            timeout value in milliseconds
	 */
	public void setTimeout(int t_ms) {
		// Timeout, system mask, interface type and page all live in static
		// GlobalFunctionsParameters, so setting them here changes behaviour for every instance.
		GlobalFunctionsParameters.setFunctionsTimeout(t_ms);
	}
	/**
	 * Gets the timeout used by the tag functions.
	 * 
	 * @return current timeout value in milliseconds
	 */
	public int getTimeout() {
		return GlobalFunctionsParameters.getFunctionsTimeout();
	}
	/**
	 * Gets the system mask.
	 * 
	 * @return current mask which defines the protocols used in "identify"
	 */
	public long getSystemMask() {
		return GlobalFunctionsParameters.getSystemMask();
	}
	/**
	 * Sets the system mask, which defines the protocols used by the tag functions.
	 * 
	 * @param systemMask
	 *            system mask to be used
	 */
	public void setSystemMask(long systemMask) {
		GlobalFunctionsParameters.setSystemMask(systemMask);
	}
	/**
	 * Get the interface type for RF communication.
	 * 
	 * @return current interface type used
	 */
	public int getInterfaceType() {
		return GlobalFunctionsParameters.getInterfaceType();
	}
	/**
	 * Sets the interface type.
	 * 
	 */
	public void setInterfaceType(int interfacetype) {
		GlobalFunctionsParameters.setInterfaceType(interfacetype);
	}
	/**
	 * Forces the reader to be verified again before the next command; the type itself is ignored.
	 * 
	 * @param type
	 *            protocol type
	 */
	public void setProtocolType(int type) {
		// Only the cached verification is cleared; the next command re-queries the reader, which
		// may set the global protocol type again.
		readerVerified = false;
	}
	/**
	 * Sets the page.
	 * 
	 * @param page
	 *            page to set (for compatibility with MatrixProtocol)
	 */
	public void setPage(int page) {
		GlobalFunctionsParameters.setPage(page);
	}
	/**
	 * Gets the current page.
	 * 
	 * @return current page (for compatibility with MatrixProtocol)
	 */
	public int getPage() {
		return GlobalFunctionsParameters.getPage();
	}

	@Override
	public String getTagParameters() {
		byte[ ] uid = null;
		try {
			// identify() may block for up to the function timeout; its exceptions are logged here
			// and the method then returns null.
			uid = this.identify( );
		}
		catch (MssException mssEx ) {
			InternalDev.devLog( mssEx );
		}
		if (uid != null ) {
			// TagType was set by the identify() call just above, so the parameters describe the
			// tag whose UID is printed.
			TagParameters tagpara = new TagParameters( GlobalFunctionsParameters.TagType);
			return ("UID: " + HelperFunctions.bytesToHexStr(uid) + "\n\n" + tagpara);
		}
		
		return null;
	}
	@Override
	public int getTagMaxLength() {
		// Relies on TagType left by the last successful identify(); before any identify it uses
		// whatever value the global holds.
		TagParameters tgParams= new TagParameters( GlobalFunctionsParameters.TagType );
		return tgParams._imaxlength;
	}
	
	@Override
	public ReaderIDInfo readReaderID() {
		ReaderIDInfo retVal = null;
		try {
			ensureReaderReady();
			retVal = Reader_LEGIC.readReaderID(commHandler);
			boolean readHardwareInfo;
			// Known hardware codes, and any code starting with "C4", get detailed hardware
			// information read through Reader_v4; for all others the short code from the reader ID
			// is kept.
			switch( retVal.getHwInfo() ) {
            	case "A8.11":
            	case "A8.15":
            	case "A8.53":
            	case "A8.57":
            	case "A9.51":
            	case "A9.52":
            	case "AB.11":
            	case "AB.15":
            	case "AB.19":
            	case "AB.1D":
            	case "C3.01":
            	case "C3.02":
            	case "CA.15":
            	case "CA.57":
            	case "CB.11":
            	case "CB.15":
            	case "CB.19":
            	case "CB.1D":
            	case "CB.31":
            	case "CB.35":
            	case "CB.39":
            	case "CB.3D":
            	case "CD.11":
            	case "D3.01":
            	case "D3.11":
            	case "D3.12":
            	case "D3.21":
			case "D3.22":
            		readHardwareInfo = true;
            		break;
				default:
					readHardwareInfo = retVal.getHwInfo().startsWith( "C4" );
					break;
            }
			if ( readHardwareInfo ) {
				try {
					retVal.setHwInfo( Reader_v4.getHardwareInformation( commHandler ));
				} catch (Exception e) {
					// keep the hardware info as read before
				}
			}
			// This check runs after the optional replacement above, so it only matches when the
			// hardware info string is still exactly "D3.22"; a match starts a background thread
			// given the Android context.
			if ( retVal.getHwInfo().compareTo("D3.22")==0) {
				DisableHotspotThread disablHotspot = new DisableHotspotThread(this.context);
				disablHotspot.start();
			}
		}
		catch (MssException mssEx ) {
			InternalDev.devLog( mssEx );
			return null;
		}
		return retVal;
	}
	@Override
	public byte[] identify() throws MssException {
		byte[ ] retVal = null;
		// UHF is rejected with an exception, whereas a reader that cannot be verified only yields
		// null.
		if ( GlobalFunctionsParameters.getInterfaceType() == 868)
			throw new WrongParameterException( "UHF not supported in LEGIC Protocol" );
		try {
			ensureReaderReady();
		}
		catch (Exception e ) {
			InternalDev.devLog( e );
			return retVal;
		}
		long startTime = System.currentTimeMillis( );
		long nowTime;
		ArrayList<byte[]> uids = new ArrayList<byte[	]>( );
		// toReset is set after a LEGIC RF search, toReset2 after an ISO search;
		// the application state is reset before switching to the other kind
		boolean toReset = false;
		boolean toReset2 = false;
		// Each pass tries, in order, ISO 15693 (mask bit 0x1 or 0x10000000), ISO 14443A (0x100),
		// ISO 14443B (0x800) and LEGIC RF (0x40); the first UID found ends the loop. With a mask
		// of 0x40 alone, only the LEGIC RF search runs on each pass.
		do {
			nowTime = System.currentTimeMillis();
			uids.clear( );
			try {
	            if ( (GlobalFunctionsParameters.getSystemMask( ) & 1L) != 0 || (GlobalFunctionsParameters.getSystemMask( ) & 0x10000000L ) != 0) {
	            	// Before an ISO search that follows a LEGIC RF search, the application state
	            	// is set back to 2; a failure there is only logged, so the search still runs.
	            	if ( toReset == true) {
	            		toReset = false;
	            		try {
	            			Reader_LEGIC.setApplState(commHandler, (byte) 2);
	            		}
	            		catch (Exception e) {
	            			InternalDev.devLog( e );
	            		}
	            	}
	            	uids.addAll( ISO15693_LEGIC.readUIDs( commHandler ));
                    if ( ! uids.isEmpty( ) )
                        retVal = uids.get( 0 );
                    if (retVal != null ) {
                        // The tag type for ISO 15693 is derived from the UID itself, while the
                        // other protocols store fixed type codes.
                        GlobalFunctionsParameters.TagType = TagParameters.identifyTagISO15693Type( retVal, false );
                        break;
                    }
        			toReset2 = true;
	            }
                if ( (GlobalFunctionsParameters.getSystemMask( ) & 0x100L) != 0 ) {
                	if ( toReset == true) {
                		toReset = false;
                		try {
	            			Reader_LEGIC.setApplState(commHandler, (byte) 2);
                    	}
                		catch (Exception e) {
                			InternalDev.devLog( e );
                		}
                	}
                	uids.addAll( ISO14443A_LEGIC.readUIDs( commHandler ));
                    if ( ! uids.isEmpty( ) )
                        retVal = uids.get( 0 );
                    if (retVal != null ) {
                        GlobalFunctionsParameters.TagType = 247;
                        break;
                    }
            		toReset2 = true;
                }
                if ( (GlobalFunctionsParameters.getSystemMask( ) & 0x800L) != 0 ) {
                	if ( toReset == true) {
                		toReset = false;
                		try {
	            			Reader_LEGIC.setApplState(commHandler, (byte) 2);
                    	}
                		catch (Exception e) {
                			InternalDev.devLog( e );
                		}
                	}
                	uids.addAll( ISO14443B_LEGIC.readUIDs( commHandler ));
                    if ( ! uids.isEmpty( ) )
                        retVal = uids.get( 0 );
                    if (retVal != null ) {
                        GlobalFunctionsParameters.TagType = 250;
                        break;
                    }
            		toReset2 = true;
                }
			}
			catch (CommunicationPortBusyException commEx) {
				// A busy port skips the LEGIC RF search for this pass and jumps to the loop test;
				// other MssExceptions leave the method.
				toReset2 = true;
				continue;
			}
            if ( (GlobalFunctionsParameters.getSystemMask( ) & 0x40L) != 0 ) {
            	if ( toReset2 == true) {
            		toReset2 = false;
            		try {
            			Reader_LEGIC.setApplState(commHandler, (byte) 2);
                	}
            		catch (Exception e) {
            			InternalDev.devLog( e );
            		}
            	}
            	try {
					uids.addAll( LEGIC_RF_LEGIC.readUIDs( commHandler ));
                    if ( ! uids.isEmpty( ) )
                        retVal = uids.get( 0 );
                    if (retVal != null ) {
                        GlobalFunctionsParameters.TagType = 244;
                        break;
                    }
            	}
            	catch (CommunicationPortBusyException commEx) {
            	}
        		// Reached only when LEGIC RF returned no UID or the port was busy, so the next ISO
        		// search first resets the application state.
        		toReset = true;
            } 
		}
		while (nowTime - startTime < GlobalFunctionsParameters.getFunctionsTimeout());
        try {
        	// Runs after both a break and a timeout, so the reader always ends in application
        	// state 2.
        	Reader_LEGIC.setApplState(commHandler, (byte) 2);
        }
		catch (Exception e) {
			InternalDev.devLog( e );
		}
		return retVal;
	}
	@Override
	public byte[] readBytes(byte[] uid, int adr, int dataLength) throws MssException {
		long deadline;
		long nowTime;
		byte[] bresp = null;
		if ( GlobalFunctionsParameters.getInterfaceType() == 868)
			throw new WrongParameterException( "UHF not supported in LEGIC Protocol" );
		try {
			ensureReaderReady();
		}
		catch (Exception e ) {
			InternalDev.devLog( e );
			return bresp;
		}
		// The deadline is the timeout plus 100 ms per whole 4 bytes
		// requested. With a 1000 ms timeout and 32 bytes the deadline is 1000 + 800 = 1800 ms
		// away; for 3 bytes nothing is added.
		deadline = System.currentTimeMillis() + GlobalFunctionsParameters.getFunctionsTimeout() + ((dataLength/4)*100L);
		do {
			nowTime = System.currentTimeMillis();
			try {
                // LEGIC file-system reads (mask 0x40000000) are tried before ISO 15693; a null
                // result falls through to the next protocol and then to another pass.
                if ( (GlobalFunctionsParameters.getSystemMask( ) & 0x40000000L) != 0 ) {
                	bresp = LEGIC_FS_LEGIC.readBytes( commHandler, uid, adr, dataLength );
            		if( bresp != null ) {
                    	return bresp;
                    }
                }
                if ( (GlobalFunctionsParameters.getSystemMask( ) & 1L) != 0 || (GlobalFunctionsParameters.getSystemMask( ) & 0x10000000L ) != 0) {
					bresp = ISO15693_LEGIC.readBytes( commHandler, uid, adr, dataLength );
        			if( bresp != null ) {
                    	return bresp;
                    }
                }
			}
			catch (CommunicationPortBusyException e) {
			}
		}
		while (nowTime < deadline);
		return null;
	}
	@Override
	public boolean writeBytes(byte[] uid, int adr, byte[] data,	boolean protect) throws MssException {
		boolean written = false;
		long deadline;
		long nowTime;
		if ( GlobalFunctionsParameters.getInterfaceType() == 868)
			throw new WrongParameterException( "UHF not supported in LEGIC Protocol" );
		try {
			ensureReaderReady();
		}	catch (Exception e ) {
			InternalDev.devLog( e );
			return written;
		}
		// Uses the same deadline rule as readBytes, with the data length; for 10 bytes it adds 200
		// ms to the timeout.
		deadline = System.currentTimeMillis() + GlobalFunctionsParameters.getFunctionsTimeout() + ((data.length/4)*100L);
		do {
			nowTime = System.currentTimeMillis();
			try {
                if ( (GlobalFunctionsParameters.getSystemMask( ) & 0x40000000L) != 0 ) {
                	// The protect flag is passed only on the ISO 15693 path; LEGIC file-system
                	// writes do not use it.
                	written = LEGIC_FS_LEGIC.writeBytes( commHandler, uid, adr, data );
            		if( written ) {
                    	return true;
                    }
                }
                if ( (GlobalFunctionsParameters.getSystemMask( ) & 1L) != 0 || (GlobalFunctionsParameters.getSystemMask( ) & 0x10000000L ) != 0) {
                	written = ISO15693_LEGIC.writeBytes( commHandler, uid, adr, data, protect );
            		if( written ) {
                    	return true;
                    }
                }
			}
			catch (CommunicationPortBusyException e) {
			}
		}
		while (nowTime < deadline);
		return false;
	}
	
//--- functions not supported by LEGIC readers ---
	
	public ReaderModeInfo getReaderMode() {
		// Returns mode 0 with no data, because LEGIC readers do not support reader modes.
		return new ReaderModeInfo((byte) 0, null);
	}
	public boolean setReaderMode(ReaderModesEnum readMode) {
		return false;
	}
	public boolean sendScriptData(byte[] dataArr, boolean activateRXHandler) {
		return false;
	}
	public byte[] receiveOutputData() {
		return null;
	}
	public byte[] receiveOutputData(boolean activateRXHandler) {
		return null;
	}
	public TELIDSensorInfo getSensorData(int sensorType) {
		return null;
	}
	public boolean setAutoOff(int timeInMills) {
		return false;
	}
	public boolean programCustomUserMemory(byte[] programData) {
		return false;
	}
	public byte[] readCustomUserMemory() {
		return null;
	}

	private void ensureReaderReady() throws CommunicationException {
		if (!readerVerified) {
			try {
				// The baud rate is reset before each verification attempt, because the
				// injected-handler constructor never sets it.
				commHandler.setBaudrate(115200);
				byte[] bresp = Reader_LEGIC.getIDB(this.commHandler, (byte) 0);
				if (bresp != null) {
					// A first response byte of zero counts as success; a null response, any other
					// status, or an exception leaves the reader unverified.
					if (bresp[0] == 0x00) {
						// The global protocol type is switched to 0x3002 only for responses longer
						// than 9 bytes whose bytes 2 and 3 are both 4; otherwise it keeps its
						// previous value.
						if ( ( bresp.length > 9) && ( bresp[2] == 4) && (bresp[3] == 4) ) {
							GlobalFunctionsParameters.setProtocolType( 0x3002 );
						}
						readerVerified = true;
					}
				}
			}
			catch (Exception ex) {
				InternalDev.devLog( ex );
			}
		}
		// Every verification failure, including the exceptions logged above, leaves this method as
		// a CommunicationException.
		if (!readerVerified) {
			throw new CommunicationException();
		}
	}

	public String readPersonalBadgeID( ) {
		String retVal = null;
		try {
			ensureReaderReady();
		}	catch (Exception e ) {
			InternalDev.devLog( e );
			return retVal;
		}
		// Unlike readBytes and writeBytes, the deadline has no length allowance, and every
		// exception is swallowed so the loop keeps polling until a badge ID is read or the timeout
		// expires.
		long deadline = System.currentTimeMillis( ) + GlobalFunctionsParameters.getFunctionsTimeout();
		long nowTime;
		do {
			nowTime = System.currentTimeMillis();
			try {
				retVal = LEGIC_FS_LEGIC.readPersonalBadgeID( commHandler );
				if ( retVal != null )
					break;
			}
      catch (Exception e) {
				;
			}
		}
		while (nowTime < deadline);
		return retVal;
	}

	public String readPersonalBadgeID( byte[] uid ) {
		String retVal = null;
		try {
			ensureReaderReady();
		}	catch (Exception e ) {
			InternalDev.devLog( e );
			return retVal;
		}
		long deadline = System.currentTimeMillis() + GlobalFunctionsParameters.getFunctionsTimeout();
		long nowTime; 
		do {
			nowTime = System.currentTimeMillis();
			try {
				// Same polling as the overload without a UID, but the read is restricted to the
				// given UID.
				retVal = LEGIC_FS_LEGIC.readPersonalBadgeID( commHandler, uid );
				if ( retVal != null )
					break;
			}
			catch (Exception e) {
				;
			}
		}
		while (nowTime < deadline );
		return retVal;
	}

	@Override
	public int getProtocolType() {
		// Always reports 4098, independent of the protocol type that ensureReaderReady() may store
		// globally.
		return 4098;
	}
}
