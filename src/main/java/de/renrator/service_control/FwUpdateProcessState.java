package de.renrator.service_control;

/**
 * Steps of a firmware update in process order, followed by the final states.
 */
public enum FwUpdateProcessState
{
	PortOpened,
	CheckingReader,
	ReaderFound,
	Preparations,
	PreparingMemory,
	WritingData,
	CheckingWrittenData,
	TriggeringInternalReaderProcess,
	CheckingCompletion,
	COMPLETED,
	CANCELLED,
	ERROR,
	ERROR_ReaderNotCompatible
}
