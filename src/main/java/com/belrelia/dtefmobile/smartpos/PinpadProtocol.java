/*
 * Declares the pinpad command set, one method per command. Every method but cancel reports an int
 * code, and reply data comes back in the byte arrays the caller passes in, so the caller chooses
 * their size.
 */
package com.belrelia.dtefmobile.smartpos;

/** The BC pinpad commands; each returns the BC result code and writes its data into outBuf. */
public interface PinpadProtocol {

    /**
     * Returns nothing, so callers learn nothing of its outcome.
     */
    void cancel();

    /**
     * Overloaded: this form names a port, the one below takes none.
     */
    int open(String port);

    int open();

    int close(String input);

    int abort();

    int defineWKPAN(String sTable, byte[] sRSA);

    int display(String input);

    int displayEx(String input);

    int getPin(String input, byte[] outBuf, byte[] keysAvailable);

    int encryptBuffer(String input, byte[] outBuf);

    int getDUKPT(String input, byte[] outBuf);

    int removeCard(String input);

    int getInfo(String input, byte[] outBuf);

    int getCard(String input, byte[] outBuf);

    int goOnChip(String sInput, String sTags, String sTagsOpt, byte[] outBuf);

    int finishChip(String sInput, String sTags, byte[] outBuf);

    int tableLoadInit(String sInput);

    int tableLoadRec(String sInput);

    int tableLoadEnd();

    int getTimeStamp(String sInput, byte[] outBuf);

    int genericCmd(String sInput, byte[] outBuf);

    int chipDirect(String sInput, byte[] outBuf);

    int changeParameter(String sInput);

    int checkEvent(String sInput, byte[] outBuf);
}
