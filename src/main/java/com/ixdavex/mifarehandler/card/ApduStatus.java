/*
 * Treats a reply as successful only when SW1 is 0x90 and SW2 is 0x00.
 */
package com.ixdavex.mifarehandler.card;

import com.ixdavex.mifarehandler.apdu.ApduResponse;

public class ApduStatus {

    public static boolean isSuccess(ApduResponse response) {
        return (response.getSw1() == 0x90) && (response.getSw2() == 0);
    }

}
