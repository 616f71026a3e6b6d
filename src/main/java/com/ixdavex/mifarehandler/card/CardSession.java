/*
 * Powers up the card in one reader slot, sets the protocol and classifies the card from a single
 * ATR byte. For Classic 1K/4K or Ultralight it then builds the matching card model, holding the
 * serial number read over the session's own CardChannel. detectCard must run before getCard,
 * getCardType or the sector and page helpers use the card; until then the card is null and
 * getCardType reports UNKNOWN. disconnect powers the slot down.
 */
package com.ixdavex.mifarehandler.card;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.ixdavex.mifarehandler.apdu.ApduCommand;
import com.ixdavex.mifarehandler.apdu.ApduResponse;
import com.ixdavex.mifarehandler.model.Card;
import com.ixdavex.mifarehandler.model.CardException;
import com.ixdavex.mifarehandler.model.CardType;
import com.ixdavex.mifarehandler.model.classic.MifareClassicCard;
import com.ixdavex.mifarehandler.model.ultralight.UltralightCard;
import com.ixdavex.mifarehandler.util.KeyParser;

public class CardSession {

    private CardChannel transport;
    private Card card;
    private Reader reader;
    private int slot;


    public CardSession(Reader reader, int slot) {
        this.reader = reader;
        this.slot = slot;
        transport = new CardChannel(reader, this.slot);
    }

    /**
     * For MIFARE_MINI no card object is built, so getCard returns null.
     */
    public void detectCard() throws ReaderException, CardException {

        // The slot is powered and its protocol set before readSerialNumber below sends a command
        // over it.
        byte[] atr = reader.power(slot, 2);
        reader.setProtocol(slot, 3);

        CardType ct;
        // Byte 14 of the ATR picks the type, and two different values both map to Classic 1K; any
        // unlisted value leaves ct null and ends in a CardException carrying the whole ATR in hex.
        switch (atr[14]) {
            case 01: ct = CardType.MIFARE_CLASSIC_1K; break; //1k
            case 02: ct = CardType.MIFARE_CLASSIC_4K; break; //4k
            case 03: ct = CardType.MIFARE_ULTRALIGHT; break;
            case 38: ct = CardType.MIFARE_MINI; break;
            case -120: ct = CardType.MIFARE_CLASSIC_1K; break;
            default: ct = null;
        }
        if (ct == null) {
            throw new CardException(String.format("Тип карты не определен, ATR: %s", KeyParser.toHexString(atr)));
        }

        if(ct.equals(CardType.MIFARE_CLASSIC_1K) || ct.equals(CardType.MIFARE_CLASSIC_4K)) {
            card = new MifareClassicCard(ct, readSerialNumber());
        } else if(ct.equals(CardType.MIFARE_ULTRALIGHT)) {
            card = new UltralightCard(ct, readSerialNumber());
        } else {
            card = null;
        }


    }

    public void disconnect() throws ReaderException {
        reader.power(slot, 0);
    }

    public String readSerialNumber() throws CardException {
        // Requests the serial number with an expected length of 256; on success the returned data
        // bytes become a hex string via KeyParser, and any other status raises CardException.
        ApduCommand c = new ApduCommand(0xFF, 0xCA, 0x00, 0x00, 256);
        ApduResponse r = transport.transmit(c);
        if (ApduStatus.isSuccess(r)) {
            return KeyParser.toHexString(r.getData());
        } else
            throw new CardException("Ошибка получения серийного номера карты");
    }

    public Card getCard() {
        return card;
    }

    public CardChannel getTransport() {
        return transport;
    }

    public CardType getCardType() {
        return (card == null ? CardType.UNKNOWN : card.getCardType());
    }

}
