package de.renrator.exceptions;

/** Base of the library's checked exceptions. */
public class MssException extends Exception
{
    public MssException()
    {
        super();
    }

    public MssException(String message)
    {
        super(message);
    }
}
