package de.renrator.communication;

/** What the port worker (ConnectedThread) needs of the handler that owns it. */
interface AndroidCommLink
{
    void setReaderConnected(boolean readerConnected);
    boolean getIsReaderConnected();
    void setDTR();
    void clearDTR();
    boolean getIsDisconnecting();
    void setDisconnecting(boolean disconnecting);
    boolean getDisableProtocolCheck();
}
