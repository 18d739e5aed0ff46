package de.renrator.service_control;

import de.renrator.utils.ReaderIDInfo;

/**
 * One progress report of a firmware update: the state, the progress in percent and, where known,
 * the reader and a message.
 */
public class FwUpdateProcessInfo
{
	private final FwUpdateProcessState state;
	private final double progress;
	private final ReaderIDInfo readerInfo;
	private final String message;
	
	public FwUpdateProcessInfo(FwUpdateProcessState state, double progress)
	{
		this(state, progress, null, null);
	}
	
	public FwUpdateProcessInfo(FwUpdateProcessState state, double progress, ReaderIDInfo readerInfo, String message)
	{
		this.state = state;
		this.progress = progress;
		this.readerInfo = readerInfo;
		this.message = message;
	}
	
	/**
	 * @return The step; after the last report it tells COMPLETED, CANCELLED and the errors apart
	 */
	public FwUpdateProcessState getState()
	{
		return state;
	}
	
	/**
	 * @return The progress in whole percent, truncated, e.g. 17.5 gives 17
	 */
	public int getProgressPercentage()
	{
		return (int) progress;
	}
}
