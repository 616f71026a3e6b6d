/*
 * Copies the card's page image into the UltralightCard model with read, and sends the model's data
 * back with write. Both go through PageAccess, so write leaves the first four pages untouched.
 */
package com.ixdavex.mifarehandler.card.ops;

import com.ixdavex.mifarehandler.card.CardSession;
import com.ixdavex.mifarehandler.card.PageAccess;
import com.ixdavex.mifarehandler.model.CardException;
import com.ixdavex.mifarehandler.model.ultralight.UltralightCard;

public class UltralightOperations extends CardOperation {

    private PageAccess pages;

    public UltralightOperations(CardSession session) {
        super(session);
        pages = new PageAccess(session);
    }

    public void read() throws CardException {
        //CARD TO SYSTEM
        byte[] image = pages.readPages();
        ((UltralightCard) session.getCard()).setData(image);
    }

    public void write() throws CardException {
        //SYSTEM TO CARD
        pages.writePages(session.getCard().getData());
    }

}
