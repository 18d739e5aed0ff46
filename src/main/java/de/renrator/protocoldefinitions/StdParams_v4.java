package de.renrator.protocoldefinitions;

/** Access bytes of a v4 command: a leading 1 reads (GET), a leading 0 writes (SET). Never modify them. */
public class StdParams_v4
{
    public static final byte[] GET = {0x01};
    public static final byte[] SET = {0x00};
}
