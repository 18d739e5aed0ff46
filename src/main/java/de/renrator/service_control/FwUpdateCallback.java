package de.renrator.service_control;

/**
 * Receives the progress of a firmware update. It is called from the update's worker threads.
 */
public interface FwUpdateCallback
{
	void processUpdate(FwUpdateProcessInfo info);
}
