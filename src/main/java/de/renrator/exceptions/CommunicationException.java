package de.renrator.exceptions;

/** No answer, or no valid answer, came from the reader. */
public class CommunicationException extends MssException
{
    public CommunicationException()
    {
        super();
    }
}
