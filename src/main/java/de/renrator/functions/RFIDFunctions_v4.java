/*
 * Implements the RFID reader functions for protocol version 4 by passing each request to the
 * Reader_v4, ISO15693_v4, ISO14443A_v4 and ISO18000_6_v4 helpers along with one
 * CommunicationInterface. Interface type, system mask, page and timeout are kept through static
 * GlobalFunctionsParameters calls and the port name in GlobalParameters, so instances share them
 * and each call reads them afresh. initialize() connects to the port named in GlobalParameters, so
 * the name has to be set first, and isConnected() and isConnecting() ask the handle only once it
 * has run. Tag operations repeat a pass until they get a result or the shared timeout runs out,
 * ignoring port-busy errors between passes. Interface type 1356 allows only UID reads, while
 * memory reads and writes need 868.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_v4;
import de.renrator.functions.subfunctions.ISO15693_v4;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.android.DisableHotspotThread;

import java.util.ArrayList;
import java.util.List;

public class RFIDFunctions_v4 implements RFIDFunctionsInterface {

	/** communication handle **/
	private final CommunicationInterface communicationInterface;
	private final List<byte[]> pendingTagUids = new ArrayList<byte[]>(); //EPC codes read at once, handed out one per identify() call
	/**
	 * Set only by a connect() that returns without throwing, and cleared by terminate(); while
	 * false, isConnected() and isConnecting() report false without asking the handle.
	 */
	private boolean initialized = false;
	/**
	 * Shared by every instance and used only to split raw receptions into result byte and data
	 * bytes.
	 */
	public static final Protocol_v4 mProtocol_v4 = new Protocol_v4();
	private final Context context;
	/**
	 * Default Constructor for the Android Class
	 * 
	 * @param context Application Context
	 * @param portType  
	 */
	public RFIDFunctions_v4(Context context, int portType) {
		this.context = context;
		communicationInterface = new AND_CommHandler(context, portType);
		this.setInterfaceType(868);
	}	
	
	/**
	 * Unlike the public constructor, this one leaves the shared interface type as it is, so the
	 * caller must make sure it is already right.
	 */
	RFIDFunctions_v4(CommunicationInterface commIFace, Context context) {
		communicationInterface = commIFace;
		this.context = context;
	}	
	
	
	@Override
	public void initialize() throws MssException {
		if (communicationInterface != null) {
			communicationInterface.connect(GlobalParameters.PortName);
			initialized = true;
		}
	}

	@Override
	public void terminate() {
		if (communicationInterface != null) {
			communicationInterface.disconnect();
			initialized = false;
		}
	}

	@Override
	public CommunicationInterface getCommunicationHandle() {
		return communicationInterface;
	}

	@Override
	public boolean isConnected() {
		return (communicationInterface != null && initialized) ? communicationInterface.isConnected() : false;
	}
	
	@Override
	public boolean isConnecting() {
		return (communicationInterface != null && initialized) ? communicationInterface.isConnecting() : false;	
	}
	
	@Override
	public int getPortType() {
		return (communicationInterface != null) ? communicationInterface.getPortType() : -1;
	}

	@Override
	public void setPortName(String portName) {
		GlobalParameters.PortName = portName;		
	}

	@Override
	public String getPortName() {
		return GlobalParameters.PortName;
	}
	

	@Override
	public int getTimeout() {
		return GlobalFunctionsParameters.getFunctionsTimeout();
	}

	@Override
	public void setTimeout(int timeoutInMillisecs) {
		GlobalFunctionsParameters.setFunctionsTimeout(timeoutInMillisecs);
	}
	
	/**
	 * Protocol 4 is fixed for this class, so the requested type is ignored and getProtocolType()
	 * always returns 4.
	 */
	@Override
	public void setProtocolType(int protocolType) {
		//NOP		
	}

	@Override
	public int getProtocolType() {
		return 4;
	}

	@Override
	public long getSystemMask() {
		return GlobalFunctionsParameters.getSystemMask();
	}

	@Override
	public void setSystemMask(long systemMask) {
		GlobalFunctionsParameters.setSystemMask(systemMask);
	}

	@Override
	public int getInterfaceType() {
		return GlobalFunctionsParameters.getInterfaceType();
	}

	@Override
	public void setInterfaceType(int interfaceType) {
		GlobalFunctionsParameters.setInterfaceType(interfaceType);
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
	public boolean setAutoOff(int secs) {
		//NOP in Protocol 4
		return false;
	}
	
	

	@Override
	public String getTagParameters() {
		if (GlobalFunctionsParameters.getInterfaceType() == 1356) {

			byte[] uid;

			try
			{
				uid=identify();				
			}
			catch(MssException e)
			{
				InternalDev.devLog(e);					
				uid = null;	
			}

			if (uid != null) {
				TagParameters tagParams = new TagParameters(GlobalFunctionsParameters.TagType);

				return "UID: "+ HelperFunctions.bytesToHexStr(uid)+ "\n\n" + tagParams;

			}
		}

		return null;
	}

	@Override
	public int getTagMaxLength() {
		if (GlobalFunctionsParameters.getInterfaceType() == 1356) {					
			TagParameters tagParams = new TagParameters(GlobalFunctionsParameters.TagType);					
			return tagParams._imaxlength;
		} else {
			return 0;
		}
	}


	@Override
	public ReaderIDInfo readReaderID()  {
		ReaderIDInfo info;
		try {
			info = Reader_v4.getReaderInformation(communicationInterface);


			try {
				info.setHwInfo(Reader_v4.getHardwareInformation(communicationInterface));
			} catch (Exception e) {
				//hardware information is optional
			}

			//hardware "D3.22" needs the hotspot disabled
			if (info.getHwInfo().compareTo("D3.22") == 0) {
				final DisableHotspotThread ds = new DisableHotspotThread(context);
				ds.start();	
			}

			return info;

		} catch (MssException e) {
			InternalDev.devLog(e);
		}


		return null;
	}
		

	@Override
	public byte[] identify() throws MssException {
		// Every loop below works the same way: the elapsed time is taken from the timestamp read
		// at the start of a pass. With a 1000 ms timeout, a pass that starts at 900 ms and takes
		// 300 ms still passes the check, so another pass starts at 1200 ms. A timeout of zero or
		// less gives exactly one pass.
		boolean withinTimeout = false;
		long currentTimeStamp;
		long lStartTimeStamp = System.currentTimeMillis();
		
		do
		{
			currentTimeStamp = System.currentTimeMillis();
			
			try
			{
				// The readers are tried in a fixed order, ISO 15693 first and then 14443A, and the
				// first UID found wins. An unsupported bit throws only when no earlier reader
				// returned a UID: with mask 0x102, a 14443A UID is returned, otherwise
				// WrongParameterException ends the loop. That exception is not a port-busy error,
				// so it reaches the caller.
				if (GlobalFunctionsParameters.getInterfaceType()== 1356) {
					
					//ISO 15693
					if ( ( (GlobalFunctionsParameters.getSystemMask() & 0x1L) != 0 ) |
							 ((GlobalFunctionsParameters.getSystemMask() & 0x10000000L) != 0)
							 ) {
							
							byte[] uid = ISO15693_v4.readUID(communicationInterface);
							
							if (uid != null) {
								return uid;
							}	
					}
					
					if ( (GlobalFunctionsParameters.getSystemMask() & 0x100L) != 0 ) {
						
						//14443a
						byte[] uid = ISO14443A_v4.readUID(communicationInterface);
						
						if (uid != null) {
							return uid;
						}	
					}
					
					if ( (GlobalFunctionsParameters.getSystemMask() & 0x2L) != 0 ) {
						throw new WrongParameterException("HF not supported in v4 Protocol");
					}
					
					
					if ( ( (GlobalFunctionsParameters.getSystemMask() & 0x8L) != 0 ) |
							 ( (GlobalFunctionsParameters.getSystemMask() & 0x200L) != 0 )
						) {
						//Not supported
						throw new WrongParameterException("HF not supported in v4 Protocol");
					}
					
					
					if ( (GlobalFunctionsParameters.getSystemMask() & 0x800L) != 0 ) {
						//Not supported
						throw new WrongParameterException("HF not supported in v4 Protocol");
					}
					
				}
					
				// A single inventory may return several EPC codes; the first is returned now and
				// the rest are handed out by later calls before the reader is queried again. An
				// empty inventory leads to another pass until the timeout.
				if (GlobalFunctionsParameters.getInterfaceType()== 868)
				{
					if (pendingTagUids.isEmpty())
					{
						pendingTagUids.addAll(ISO18000_6_v4.readEPCCodes(communicationInterface));
						if (!pendingTagUids.isEmpty())
						{
							byte[] uid = pendingTagUids.get(0);
							pendingTagUids.remove(0);
							return uid;	
						}
					}
					else
					{
						byte[] uid = pendingTagUids.get(0);
						pendingTagUids.remove(0);
						return uid;	
					}
				}
				
										
			} catch (CommunicationPortBusyException e) {
				//port busy, retry until timeout
			}
			
			withinTimeout = (currentTimeStamp - lStartTimeStamp < GlobalFunctionsParameters.getFunctionsTimeout());
		} while (withinTimeout);

		return null;
	}

	
	
	/**
	 * Interface type 1356 ends at once with WrongParameterException; for 868 a null read means
	 * another pass, and null is returned only after the timeout. The page is taken from the shared
	 * setting, not from a parameter.
	 */
	@Override
	public byte[] readBytes(byte[] uid, int startAdr, int size) throws MssException {

		boolean withinTimeout = false;
		long currentTimeStamp; 
		long lStartTimeStamp= System.currentTimeMillis(); 
		
		do
		{
			currentTimeStamp = System.currentTimeMillis();
			
			try
			{
				if (GlobalFunctionsParameters.getInterfaceType() == 1356) {
					throw new WrongParameterException("HF not supported in v4 Protocol");
				}

				if (GlobalFunctionsParameters.getInterfaceType() == 868)
				{
					byte[] readBytes = ISO18000_6_v4.readBytes(communicationInterface, uid, GlobalFunctionsParameters.getPage(), startAdr, size);

					if (readBytes != null) {
						return readBytes;
					}
				}
									
			} catch (CommunicationPortBusyException e) {
				//port busy, retry until timeout
			}
			
			withinTimeout = (currentTimeStamp - lStartTimeStamp < GlobalFunctionsParameters.getFunctionsTimeout());
		} while (withinTimeout);

		return null;
	}


	@Override
	public boolean writeBytes(byte[] uid, int startAdr, byte[] data, boolean check) throws MssException {
		
		boolean withinTimeout = false;
		long currentTimeStamp; 
		long lStartTimeStamp= System.currentTimeMillis(); 
		
		do
		{
			currentTimeStamp = System.currentTimeMillis();
			
			try
			{
				if (GlobalFunctionsParameters.getInterfaceType() == 1356) {
					throw new WrongParameterException("HF not supported in v4 Protocol");
				}
				
				if (GlobalFunctionsParameters.getInterfaceType() == 868)
				{
					if ( ISO18000_6_v4.writeBytes(communicationInterface, uid, GlobalFunctionsParameters.getPage(), startAdr, data, check)) {
						return true;
					}
				}
										
			} catch (CommunicationPortBusyException e) {
				//port busy, retry until timeout
			}
			
			withinTimeout = (currentTimeStamp - lStartTimeStamp < GlobalFunctionsParameters.getFunctionsTimeout());
		} while (withinTimeout);
	
		return false;	
	}


	@Override
	public TELIDSensorInfo getSensorData(int sensorNumber) throws MssException {
		boolean withinTimeout = false;
		long currentTimeStamp; 
		long lStartTimeStamp= System.currentTimeMillis(); 
		MssException err = null;
		
		
		do
		{
			currentTimeStamp = System.currentTimeMillis();
			
			try
			{
				byte[] uid = identify();
				
				if (uid != null)
				{
			
					try {
						TELIDSensorInfo tempSensorInfo=ISO18000_6_v4.readTemperature(communicationInterface,(byte)sensorNumber,uid);
						if (tempSensorInfo!=null) {
							return tempSensorInfo; 		
						}
						err = null;
					} catch (MssException e) {
						if (sensorNumber == 0) {
							err = e;
						} else {
							throw e;
						}
					}
				} 		
									
			} catch (CommunicationPortBusyException e) {
				//port busy, retry until timeout
			}
			
			withinTimeout = (currentTimeStamp - lStartTimeStamp < GlobalFunctionsParameters.getFunctionsTimeout());
		} while (withinTimeout);
		
		if (err != null) {
			throw err;
		}
		
		return null;
	}


	@Override
	public ReaderModeInfo getReaderMode() throws MssException {
			byte mode = Reader_v4.readEEPROM(communicationInterface, (byte)0, 30);				
			byte[] data = Reader_v4.readEEPROM(communicationInterface, (byte)0, 4720, (byte)16);
			
			return new ReaderModeInfo(mode, data );
	}

	@Override
	public boolean setReaderMode(ReaderModesEnum mode) throws MssException {
		switch (mode) {
			case DOC:
							
				return Reader_v4.writeEEPROM(communicationInterface, (byte)0, 30, (byte) 1);
				
			default:
						boolean result = Reader_v4.stopScript(communicationInterface);
						if (result) {
							return Reader_v4.writeEEPROM(communicationInterface, (byte)0, 30, (byte) 0);				
						} 
						
				return result; 
		}
	}
	
	
	@Override
	public byte[] receiveOutputData() {

		try {
			
			byte[] reception=communicationInterface.receiveOnly(true);			
			
		    if (reception !=null) {
		    	
			    if (mProtocol_v4.getResultByte(reception) == 0)
			    { 
			    	return mProtocol_v4.getDataBytes(reception);
			    }
			}
		} catch (CommunicationPortBusyException e) {
			InternalDev.devLog(e);
		}
	
		
		return null;
	}

	
	@Override
	public byte[] receiveOutputData(boolean clearBuffer) {

		try {
			
			byte[] reception=communicationInterface.receiveOnly(clearBuffer);			
			
		    if (reception !=null) {
		    	
			    if (mProtocol_v4.getResultByte(reception) == 0)
			    { 
			    	return mProtocol_v4.getDataBytes(reception);
			    }
			}
		} catch (CommunicationPortBusyException e) {
			InternalDev.devLog(e);
		}
	
		
		return null;
	}

	@Override
	public boolean sendScriptData(byte[] data, boolean spcOrNot) throws MssException{
		if (spcOrNot) {
			return Reader_v4.sendSpcTrigger(communicationInterface, data);		
		} else {

			if (data != null) {
				byte[] packet = new byte[data.length +1];
				packet[0] = 126; //script trigger command
				System.arraycopy(data, 0, packet, 1, data.length);
				
				communicationInterface.sendOnly(packet, false);
				return true;
			}

			return false;
		}
	}


	@Override
	public byte[] readCustomUserMemory() throws MssException {
		return Reader_v4.readCustomMemory(communicationInterface);
	}


	@Override
	public boolean programCustomUserMemory(byte[] programData) throws MssException {
		return Reader_v4.writeCustomMemory(communicationInterface, programData);
	}
	
}
