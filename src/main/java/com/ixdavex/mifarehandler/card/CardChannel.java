package com.ixdavex.mifarehandler.card;

import com.a.a.i;
import com.a.a.j;
import com.ixdavex.mifarehandler.apdu.ApduCommand;
import com.ixdavex.mifarehandler.apdu.ApduResponse;
import com.ixdavex.mifarehandler.model.CardException;

public class CardChannel {


    private i channel;
    private int slot;

    public CardChannel(i channel, int slot) {
        this.channel = channel;
        this.slot = slot;
    }

    /**
     * Transport errors of type j come back as CardException carrying only their message.
     */
    protected ApduResponse transmit(ApduCommand command) throws CardException {
        byte[] bytesToSend = command.getBytes();

        try {
            byte[] resp = new byte[300];
            int respLen = channel.a(slot, bytesToSend, bytesToSend.length, resp, resp.length);

            // The copy uses the returned length, so ApduResponse sees only the bytes the reader
            // produced and not the rest of the 300-byte buffer.
            byte[] response = new byte[respLen];
            System.arraycopy(resp, 0, response, 0, response.length);

            return new ApduResponse(response);

        } catch (j e) {
            throw new CardException(e.getMessage());
        }
    }

}
