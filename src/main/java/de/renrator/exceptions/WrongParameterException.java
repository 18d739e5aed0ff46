package de.renrator.exceptions;

/** A parameter is not supported for this call, protocol or reader. */
public class WrongParameterException extends MssException
{
    public WrongParameterException()
    {
        super();
    }

    public WrongParameterException(String message)
    {
        super(message);
    }
}
