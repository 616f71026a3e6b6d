/*
 * Sends an APDU command's bytes to one reader slot and wraps the reply in an ApduResponse; the
 * session, page access and sector access all route their commands through it.
 */
package com.ixdavex.mifarehandler.card;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.ixdavex.mifarehandler.apdu.ApduCommand;
import com.ixdavex.mifarehandler.apdu.ApduResponse;
import com.ixdavex.mifarehandler.model.CardException;

public class CardChannel {


    private Reader reader;
    private int slot;

    public CardChannel(Reader reader, int slot) {
        this.reader = reader;
        this.slot = slot;
    }

    /**
     * Reader errors come back as CardException carrying only their message.
     */
    protected ApduResponse transmit(ApduCommand command) throws CardException {
        byte[] bytesToSend = command.getBytes();

        try {
            // The reply is received into a fixed 300-byte buffer.
            byte[] resp = new byte[300];
            int respLen = reader.transmit(slot, bytesToSend, bytesToSend.length, resp, resp.length);

            // The reply is trimmed to the length the reader reports, so a 6-byte reply yields a
            // 6-byte array with no trailing zeros.
            byte[] response = new byte[respLen];
            System.arraycopy(resp, 0, response, 0, response.length);

            return new ApduResponse(response);

        } catch (ReaderException e) {
            throw new CardException(e.getMessage());
        }
    }

}
