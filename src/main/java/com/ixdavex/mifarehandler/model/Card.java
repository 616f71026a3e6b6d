/*
 * Base of the card models: it holds the type and serial, and leaves to each subclass how memory
 * maps to and from a dump.
 */
package com.ixdavex.mifarehandler.model;

/**
 * A card as the app keeps it: its type, its id (the serial) and its memory, which is also its dump.
 */
public abstract class Card {

    private CardType cardType;
    private String id;

    public Card(CardType cardType, String id) {
        this.cardType = cardType;
        this.id = id;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getId() {
        return id;
    }

    /**
     * Same bytes as toBytes, so a subclass only has to define toBytes.
     */
    public byte[] getData() {
        return toBytes();
    }

    /**
     * Replaces the card's memory with a dump.
     */
    public abstract void load(byte[] dump);

    /**
     * The card's memory as a dump.
     */
    public abstract byte[] toBytes();

}
