package com.ixdavex.mifarehandler.card;

/**
 * Declaration order fixes ordinal(). Reordering changes any value stored or compared by ordinal.
 */
public enum CardState {

    /*
     * Enumerates the possible card states.
     */
    CARD_UNKNOWN,            // Unknown
    CARD_ABSENT,            // Card is absent
    CARD_PRESENT,            // Card is present
    CARD_SWALLOWED,    // Card not powered
    CARD_POWERED,        // Card is powered
    CARD_NEGOTIABLE,     // Ready for PTS
    CARD_SPECIFIC        // PTS has been performed
}
