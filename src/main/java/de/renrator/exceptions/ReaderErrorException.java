package de.renrator.exceptions;

/** The reader answered with a non-zero result (status) code. */
public class ReaderErrorException extends MssException
{
    private final int errorNumber;

    public ReaderErrorException(int errorNumber)
    {
        super("Reader error 0x" + Integer.toHexString(errorNumber & 0xFF));
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }
}
