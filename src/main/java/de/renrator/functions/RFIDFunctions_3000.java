/*
 * Adapts the RFID functions interface to readers that speak the 3000 protocol by forwarding each
 * call over one communication link to static subfunction helpers. The tag operations identify,
 * readBytes, writeBytes and getSensorData poll. Each pass tries, in a fixed order, every tag
 * family whose bit is set in the system mask, and returns the first non-null result, repeating
 * until the functions timeout runs out. A CommunicationPortBusyException only ends the current
 * pass. The port name, timeout, mask, interface type, page and last tag type are held in
 * GlobalParameters and GlobalFunctionsParameters, not in the instance. initialize must run before
 * isConnected or isConnecting can return anything but false.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.DualHfUhf_3000;
import de.renrator.functions.subfunctions.ISO14443A_3000;
import de.renrator.functions.subfunctions.ISO14443B_3000;
import de.renrator.functions.subfunctions.ISO15693_3000;
import de.renrator.functions.subfunctions.PICO_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.functions.subfunctions.TELID200_3000;
import de.renrator.functions.subfunctions.iID_G_3000;
import de.renrator.functions.subfunctions.iID_L_3000;
import de.renrator.functions.subfunctions.iID_N_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ISO14443A_UidSak;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.android.DisableHotspotThread;

public class RFIDFunctions_3000 implements RFIDFunctionsInterface
{
	/**
	 * The link that every subfunction call receives; it is set once by whichever constructor runs.
	 */
	private final CommunicationInterface communication;
        
	// ------------
	
	private final Context m_Context;
	
	/**
	 * Static and shared by all instances; receiveOutputData uses it to split a received frame into
	 * its result byte and data bytes.
	 */
	public static final Protocol_3000 mProtocol_3000 = new Protocol_3000();
	/**
	 * Set only after connect returns without throwing and cleared by terminate; it gates
	 * isConnected and isConnecting.
	 */
	private boolean _initialized = false;
	
	// ------------
	
	/**
	 * the external constructor
	 * @param ctx the application's context
	 * @param ConnectType the connection type to use for the interface
	 */
	public RFIDFunctions_3000(Context ctx, int ConnectType)
	{
		m_Context = ctx;
		// The public constructor builds its own handler from the connection type, unlike the
		// internal constructor, which takes one ready-made.
		communication = new AND_CommHandler(ctx, ConnectType);
		
		// use HF (13.56 MHz) by default
		setInterfaceType(1356);
	}
	
	/**
	 * the internal constructor
	 * @param comm the clients communication link
	 * @param ctx the application's context
	 */
	RFIDFunctions_3000(CommunicationInterface comm, Context ctx)
	{
		// Unlike the public constructor, this one does not call setInterfaceType, so the interface
		// type keeps whatever global value it already has.
		communication = comm;
		m_Context = ctx;
	}
	
	@Override
	public void initialize() throws MssException {
		if(communication != null) {
			// connect reads the global port name, so setPortName has to be called before this; if
			// connect throws, _initialized stays false.
			communication.connect(GlobalParameters.PortName);
			_initialized = true;
		}
	}

	@Override
	public boolean isConnected() {
		// The ternary groups as (communication != null && _initialized) ? isConnected() : false,
		// so the link is only asked once initialize has succeeded.
		return communication != null && _initialized?communication.isConnected():false;
	}

	@Override
	public boolean isConnecting() {
		return communication != null && _initialized?communication.isConnecting():false;
	}

	@Override
	public int getPortType() {
		return communication.getPortType();
	}
	
	@Override
	public void terminate() {
		if(communication != null) {
			communication.disconnect();
			_initialized = false;
		}	
	}
	
	@Override
	public CommunicationInterface getCommunicationHandle() {
		return communication;
	}

	@Override
	public void setPortName(String portname) {
		// The port name is a static global, so it changes what the next initialize of any instance
		// connects to.
		GlobalParameters.PortName = portname;
	}
	
	@Override
	public String getPortName() {
		return GlobalParameters.PortName;
	}
	
	@Override
	public void setTimeout(int timeOut) {
		GlobalFunctionsParameters.setFunctionsTimeout(timeOut);		
	}
	
	@Override
	public int getTimeout() {
		return GlobalFunctionsParameters.getFunctionsTimeout();
	}

	@Override
	public long getSystemMask() {
		return GlobalFunctionsParameters.getSystemMask();		
	}

	@Override
	public void setSystemMask(long SystemMask) {
		GlobalFunctionsParameters.setSystemMask(SystemMask);	
	}

	@Override
	public int getInterfaceType() {
		return GlobalFunctionsParameters.getInterfaceType();		
	}

	@Override
	public void setInterfaceType(int ifType) {
		GlobalFunctionsParameters.setInterfaceType(ifType);
	}
	
	@Override
	public boolean setAutoOff(int seconds) {
		try {
			// A failing command is logged and reported as false, just like a refused one.
			return Reader_3000.setAutoOff(communication, seconds);
		}
		catch(MssException e) {
			InternalDev.devLog(e);
			return false;
		}
	}
	
	@Override
	public void setPage(int page) {
		GlobalFunctionsParameters.setPage(page);
	}

	@Override
	public int getPage() {
		return GlobalFunctionsParameters.getPage();
	}
	
	@Override
	public String getTagParameters() {
		byte readUid[] = null;
        try {
        	// 0x100 is the mask bit that routes to ISO14443A_3000 in identify, readBytes and
        	// writeBytes; only this path also updates the global TagType.
        	if((GlobalFunctionsParameters.getSystemMask() & 0x100L) != 0)
        	{
        		ISO14443A_UidSak tagBaseData = ISO14443A_3000.readUidSak(communication);
        		// The detected tag type is stored globally so that the TagParameters built below,
        		// and later getTagMaxLength calls, use it.
        		GlobalFunctionsParameters.TagType = tagBaseData.getTagType(communication);
        		readUid = tagBaseData.getUid();
        	}
        }
        catch(MssException e) {
        	InternalDev.devLog(e);
        	readUid = null;
        } 	
        
        // If the ISO14443A path is disabled or failed, identify polls every enabled family, which
        // can take the whole functions timeout; TagType is then not refreshed and keeps its
        // previous value.
        if(readUid == null) {
        	// execute generic identify function if we could not read the UID
            try {
            	readUid = this.identify();		
            }
            catch(MssException e) {
            	InternalDev.devLog(e);
            }            
        }
        
        if(readUid != null) {
        	TagParameters tagParam = new TagParameters(GlobalFunctionsParameters.TagType);
        	// The result is "UID: " followed by the UID in hex, a blank line, then the
        	// TagParameters text for the current TagType.
        	return "UID: " + HelperFunctions.bytesToHexStr(readUid) + "\n\n" + tagParam;
        }
		return null; 
	}
	
	@Override
	public int getTagMaxLength() {
		// This depends on the TagType left behind by the last getTagParameters call.
		TagParameters tagParam = new TagParameters(GlobalFunctionsParameters.TagType);
		return tagParam._imaxlength;
	}
	
	@Override
	public ReaderIDInfo readReaderID() {
		try {
			ReaderIDInfo result = Reader_3000.readReaderID(communication);
			try {
				// Any exception from the hardware query is swallowed, so the ID is still returned
				// without hardware info.
				result.setHwInfo(Reader_v4.getHardwareInformation(communication));
			}
			// the hardware information is optional
			catch(Exception e) {}
			// disable the internal wifi hotspot on hardware D3.22
			if(result.getHwInfo().compareTo("D3.22") == 0)
				new DisableHotspotThread(m_Context).start();
			return result;
		}
		catch(MssException e) {
			InternalDev.devLog(e);
			return null;
		}
	}

	@Override
	public byte [] identify() throws MssException {
		int _interface = GlobalFunctionsParameters.getInterfaceType();
		
		// 868 is the interface value the message calls UHF; the public constructor sets 1356 for
		// HF.
		if(_interface == 868)
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		
		int tElapsed = 0;
		
		long tStart = System.currentTimeMillis();
		
        do
        {
        	long t1 = System.currentTimeMillis();
            try {
            	byte [] identifiedUid = null;
            	// The three checks are combined with non-short-circuit |, so all are evaluated;
            	// any one of the bits 0x1, 0x10000000 or 0x20000000 enables the ISO15693 UID read.
            	if((GlobalFunctionsParameters.getSystemMask() & 1L) != 0 |
            	   (GlobalFunctionsParameters.getSystemMask() & 0x10000000L) != 0 |
            	   (GlobalFunctionsParameters.getSystemMask() & 0x20000000L) != 0) {
            		identifiedUid = ISO15693_3000.readUID(communication);
            		if(identifiedUid != null)
            			return identifiedUid;
            	}
            	
            	if((GlobalFunctionsParameters.getSystemMask() & 2L) != 0) {
            		identifiedUid = iID_L_3000.readROC(communication);
            		if(identifiedUid != null)
            			return identifiedUid;
					
            	}
            	if((GlobalFunctionsParameters.getSystemMask() & 0x10L) != 0) {
            		identifiedUid = iID_N_3000.readROC(communication);
            		if(identifiedUid != null)
            			return identifiedUid;
            			
            	}
            	if((GlobalFunctionsParameters.getSystemMask() & 0x80000000L) != 0) {
            		identifiedUid = DualHfUhf_3000.read_UhfEPC(communication, (byte) 1);
            		if(identifiedUid != null)
            			return identifiedUid;
					
            	}            	
            	if((GlobalFunctionsParameters.getSystemMask() & 0x100L) != 0) {
            		identifiedUid = ISO14443A_3000.readUID(communication);
            		if(identifiedUid != null)
            			return identifiedUid;
					
            	}
            	if((GlobalFunctionsParameters.getSystemMask() & 8L) != 0 |
               	   (GlobalFunctionsParameters.getSystemMask() & 0x200L) != 0) {
            		identifiedUid = PICO_3000.readUID(communication);
            		if(identifiedUid != null)
            			return identifiedUid;
					
            	}           	
            	if((GlobalFunctionsParameters.getSystemMask() & 0x800L) != 0) {
            		identifiedUid = ISO14443B_3000.readUID(communication);
            		if(identifiedUid != null)
            			return identifiedUid;
					
            	}
            	
            } catch (CommunicationPortBusyException e) {}
            // The elapsed time is taken at the start of the pass, so one more full pass runs after
            // the deadline. For example, with a 500 ms timeout and 300 ms passes, passes start at
            // 0, 300 and 600 ms and the loop ends near 900 ms. A timeout of 0 gives exactly one
            // pass.
            tElapsed = (int) (t1 - tStart);
        } while(tElapsed < GlobalFunctionsParameters.getFunctionsTimeout());
		
		return null;
	}
	
	@Override
	public byte[] readBytes(byte[] tagUid, int startAddress, int length) throws MssException {
		// in case of uhf throw exception
		int _interface = GlobalFunctionsParameters.getInterfaceType();	
		if(_interface == 868)
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		
		long tEnd;
	    tEnd = System.currentTimeMillis();
	    // the time delta is extended when reading more than 4 bytes
	    // 100 ms additional for each 4 bytes
	    tEnd += (GlobalFunctionsParameters.getFunctionsTimeout() + (length/4) * 100L);
	    
        long t1;
        do
        {
        	// The loop continues while a pass started before tEnd, so the last pass can finish
        	// after the deadline.
        	t1 = System.currentTimeMillis();
        	try {
        		byte[] result = null;
        		// ISO15693 settings...
        		if((GlobalFunctionsParameters.getSystemMask() & 1L) != 0) {
        			if((GlobalFunctionsParameters.getSystemMask() & 0x10000000L) != 0) {
        				result = ISO15693_3000.readBytesAddressed_transp(communication, tagUid, startAddress, length);
        				if(result != null)
        					return result;
        			}
        			if((GlobalFunctionsParameters.getSystemMask() & 0x20000000L) != 0) {
        				result = ISO15693_3000.readBytes_rwBlocks(communication, tagUid, startAddress, length);
        				if(result != null)
        					return result;
        			}
        			result = ISO15693_3000.readBytes(communication, tagUid, startAddress, length);
        			if(result != null)
        				return result;
        		} 
        		// ---- 
        		
        		if((GlobalFunctionsParameters.getSystemMask() & 2L) != 0) {
        			result = iID_L_3000.readBytes(communication, tagUid, startAddress, length);
        			if(result != null)
        				return result;
        		}
                   	
            	// In this method bit 8 selects iID_G_3000, while in identify the same bit selects
            	// PICO_3000.
            	if((GlobalFunctionsParameters.getSystemMask() & 8L) != 0) {
            		result = iID_G_3000.readBytes(communication, tagUid, startAddress, length);
            		if(result != null)
            			return result;
            	}
        	                  	
            	if((GlobalFunctionsParameters.getSystemMask() & 0x200L) != 0) {
            		result = PICO_3000.readBytes(communication, tagUid, startAddress, length);
            		if(result != null)
            			return result;                		
            	}
            	
            	if((GlobalFunctionsParameters.getSystemMask() & 0x100L) != 0) {
            		result = ISO14443A_3000.readBytes(communication, tagUid, startAddress, length);
            		if(result != null)
            			return result;
            				
            	}
            	if((GlobalFunctionsParameters.getSystemMask() & 0x800L) != 0) {
            		result = ISO14443B_3000.readBytes(communication, tagUid, startAddress, length);
            		if(result != null)
            			return result;
            				
            	}	                
            } catch (CommunicationPortBusyException e) {}
        } while(t1 < tEnd);
		return null;
	}

	@Override
	public boolean writeBytes(byte[] tagUid, int startAddress, byte[] data, boolean doVerify) throws MssException {
		// in case of uhf throw exception
		int _interface = GlobalFunctionsParameters.getInterfaceType();	
		if(_interface == 868)
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		
		long tEnd;
	    tEnd = System.currentTimeMillis();
	    // the time delta is extended when writing more than 4 bytes
	    // 100 ms additional for each 4 bytes
	    tEnd += (GlobalFunctionsParameters.getFunctionsTimeout() + (data.length/4) * 100L);
	    
        long t1;
        do
        {
        	t1 = System.currentTimeMillis();
            try {
        		// ISO15693 settings...
            	if((GlobalFunctionsParameters.getSystemMask() & 1L) != 0) {
        			if((GlobalFunctionsParameters.getSystemMask() & 0x10000000L) != 0) {
        				if(ISO15693_3000.writeBytesAddressed_transp(communication, tagUid, startAddress, data, doVerify))
        					return true;
        			}
        			if((GlobalFunctionsParameters.getSystemMask() & 0x20000000L) != 0) {
        				// When doVerify is true, the rwBlocks variant is skipped and control falls
        				// through to the plain ISO15693 write below.
        				if(!doVerify)	// no verify supported in 3000!
        					if(ISO15693_3000.writeBytes_rwBlocks(communication, tagUid, startAddress, data))
        						return true;	
        			}
        			if(ISO15693_3000.writeBytes(communication, tagUid, startAddress, data, doVerify))
    					return true;
        		}
        		 
            	if((GlobalFunctionsParameters.getSystemMask() & 8L) != 0) {
            		if(iID_G_3000.writeBytes(communication, tagUid, startAddress, data, doVerify))
            			return true;         		
            	}
        	                  	
            	if((GlobalFunctionsParameters.getSystemMask() & 0x200L) != 0) {
            		if(PICO_3000.writeBytes(communication, tagUid, startAddress, data, doVerify))
            			return true; 
            	}
            	
            	if((GlobalFunctionsParameters.getSystemMask() & 0x100L) != 0) {
            		if(ISO14443A_3000.writeBytes(communication, tagUid, startAddress, data, doVerify))
            			return true; 
            	}
            	
            	if((GlobalFunctionsParameters.getSystemMask() & 0x800L) != 0) {
            		if(ISO14443B_3000.writeBytes(communication, tagUid, startAddress, data, doVerify))
            			return true; 
            	}     	
            	
            } catch (CommunicationPortBusyException e) {}
        } while(t1 < tEnd);
        
		// False means no enabled family accepted the write before the deadline; it does not mean
		// the tag was left unchanged.
		return false;
	}

	@Override
	public TELIDSensorInfo getSensorData(int sensortype) throws MssException {
		int tElapsed = 0;
		long tStart = System.currentTimeMillis();
        do
        {
        	long t1 = System.currentTimeMillis();
            try {
            	// The cast keeps only the low 8 bits of sensortype, so for example 300 becomes 44.
            	// The polling and timing match identify.
            	TELIDSensorInfo sensorinfo = TELID200_3000.getSensor(communication, (byte) sensortype);
            	if(sensorinfo != null)
            		return sensorinfo;
            } catch (CommunicationPortBusyException e) {}
            tElapsed = (int) (t1 - tStart);
        } while(tElapsed < GlobalFunctionsParameters.getFunctionsTimeout());
		
		return null;
	}

	@Override
	public ReaderModeInfo getReaderMode() throws MssException {
		
		// The mode is read from EEPROM address 0x1E, the same byte that setReaderMode writes. The
		// script data is read as 16 bytes starting at 0x1270.
		byte mode = Reader_3000.readEEPROM(communication, 0x1E);
		byte[] scriptData = Reader_3000.readEEPROM(communication, 0x1270, (byte)16);
		
		return new ReaderModeInfo(mode, scriptData);
	}

	@Override
	public boolean setReaderMode(ReaderModesEnum mode) throws MssException {
		boolean ret = false;
		// Every mode except DOC takes the default branch. The script is stopped first, and 0 is
		// written only if stopping succeeded, so a failed stop leaves the EEPROM mode unchanged
		// and returns false.
		switch(mode) {
		default:
		// stop the current SPC
			ret = Reader_v4.stopScript(communication);
			if(ret) {
				ret = Reader_3000.writeEEPROM(communication, 0x1e, (byte)0);
			}
			break;
		case DOC:
			// DOC only writes 1 to the mode byte and leaves any running script as it is.
			ret = Reader_3000.writeEEPROM(communication, 0x1e, (byte)1);
			break;
		}
		return ret;
	}
	
	@Override
	public byte[] receiveOutputData() {
        try {
        	// This is the same as receiveOutputData(true). A frame whose result byte is not 0
        	// yields null, the same as no frame at all.
        	byte[] result = communication.receiveOnly(true);
        	if(result != null)
        	{
        		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
        		{
        			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
        		}
        	}
        } catch (CommunicationPortBusyException e) {
        	InternalDev.devLog(e);
        }
        return null;
	}
	
	@Override
	public byte[] receiveOutputData(boolean bWait) {
        try {
        	byte[] result = communication.receiveOnly(bWait);
        	if(result != null)
        	{
        		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
        		{
        			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
        		}
        	}
        } catch (CommunicationPortBusyException e) {
        	InternalDev.devLog(e);
        }	
		return null;		
	}	

	@Override
	public boolean sendScriptData(byte[] bytes, boolean isClockData) throws MssException {
		// Clock data goes out as an SPC trigger; everything else is sent inband below.
		if(isClockData)
			return Reader_v4.sendSpcTrigger(communication, bytes);
		
		// inband
		if(bytes != null) {
			byte[] cmd = new byte[bytes.length + 1];
			// The payload is prefixed with the byte 0x7E. For example, {0x01, 0x02} is sent as
			// {0x7E, 0x01, 0x02}.
			cmd[0] = 0x7e;
			System.arraycopy(bytes, 0, cmd, 1, bytes.length);			
			communication.sendOnly(cmd, false);
			// True only means sendOnly returned; no reply is read here, and callers can collect
			// one with receiveOutputData.
			return true;
		}
		// A null payload sends nothing and reports false.
		return false;		
	}

	@Override
	public byte[] readCustomUserMemory() throws MssException {
		return Reader_3000.readCustomMemory(communication);
	}

	@Override
	public boolean programCustomUserMemory(byte[] userData) throws MssException {
		return Reader_3000.writeCustomMemory(communication, userData);		
	}

	@Override
	public void setProtocolType(int protocolType) {
		// not supported
	}

	@Override
	public int getProtocolType() {
		// This always reports protocol type 3, whatever was passed to setProtocolType.
		return 3;
	}	
	
}
