package de.renrator.exceptions;

/** The port worker is still busy with the previous request. */
public class CommunicationPortBusyException extends CommunicationException
{
    public CommunicationPortBusyException()
    {
        super();
    }
}
