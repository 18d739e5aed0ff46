package de.renrator.spc_control;

/**
 * Receives what an SPC reader sends: its heartbeats and, once a heartbeat has told the reader ID,
 * its data messages. It is called from the SpcInterfaceControl thread.
 */
public interface SpcInterfaceCallback
{
	void spcRawDataReceived(RawDataReceived data);
	
	void spcReaderHeartbeatReceived(ReaderHeartbeat heartbeat);
}
