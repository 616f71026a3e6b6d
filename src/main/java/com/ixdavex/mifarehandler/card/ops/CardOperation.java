/*
 * Base for card operation classes, holding the CardSession their access helpers share.
 */
package com.ixdavex.mifarehandler.card.ops;

import com.ixdavex.mifarehandler.card.CardSession;

public abstract class CardOperation {

    protected CardSession session;

    public CardOperation(CardSession session) {
        this.session = session;
    }

}
