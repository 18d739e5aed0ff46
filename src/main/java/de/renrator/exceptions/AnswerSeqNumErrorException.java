package de.renrator.exceptions;

/** The sequence number of an answer frame differs from the one sent. */
public class AnswerSeqNumErrorException extends CommunicationException
{
    public AnswerSeqNumErrorException()
    {
        super();
    }
}
