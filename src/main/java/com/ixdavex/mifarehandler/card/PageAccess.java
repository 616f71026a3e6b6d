/*
 * Reads and writes a 64-byte page image, four bytes per page, through the session's transport;
 * UltralightOperations uses it to move a whole card image.
 */
package com.ixdavex.mifarehandler.card;

import com.ixdavex.mifarehandler.apdu.ApduCommand;
import com.ixdavex.mifarehandler.apdu.ApduResponse;
import com.ixdavex.mifarehandler.model.CardException;
import com.ixdavex.mifarehandler.util.KeyParser;

public class PageAccess {

    private CardSession session;

    public PageAccess(CardSession session) {
        this.session = session;
    }

    public void writePages(byte[] pages) throws CardException {
        // Only pages 4 through 15 are written, so the first 16 bytes of the image are never sent.
        // Page i takes bytes i*4 to i*4+3; page 5, for example, takes bytes 20 to 23. A failure
        // stops the loop with the earlier pages already written.
        for (int i = 0x04; i < 0x10; i++) {

            byte[] data = new byte[0x04];
            System.arraycopy(pages, i * 4, data, 0, 0x04);

            ApduCommand c = new ApduCommand(0xFF, 0xD6, 0x00, i, data);
            ApduResponse r = session.getTransport().transmit(c);
            if (!ApduStatus.isSuccess(r))
                throw new CardException("Write error. Page: " + i + ", Response: " + r);
        }
    }

    public byte[] readPages() throws CardException {
        byte[] pages = new byte[0x040];

        // Each read asks for 16 bytes starting at page i, which covers four pages, so reads at
        // pages 0, 4, 8 and 12 fill the image; page 8's chunk lands at offset 32.
        for (int i = 0x00; i < 0x10; i+=0x04) {
            ApduCommand c = new ApduCommand(0xFF, 0xB0, 0x00, i, 0x10);
            ApduResponse r = session.getTransport().transmit(c);
            if (ApduStatus.isSuccess(r)) {
                System.arraycopy(r.getData(), 0x00, pages, i * 4, 0x10);
                System.out.println("P" + i + '-' + 'P' + i + '3' + ' ' + KeyParser.toHexString(r.getData()));
            } else
                throw new CardException("Read error: " + r);
        }
        return pages;
    }

}
