package de.renrator.exceptions;

/** The CRC of an answer frame does not match. */
public class AnswerCrcErrorException extends CommunicationException
{
    public AnswerCrcErrorException()
    {
        super();
    }
}
