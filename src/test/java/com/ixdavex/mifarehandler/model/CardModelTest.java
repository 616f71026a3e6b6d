/*
 * Unit tests that fix the byte layout of reader commands and responses, which key strings the hex
 * key parser accepts, and the MIFARE Classic 4K sector geometry along with its dump round trip.
 * Each test builds the model objects directly and checks their values, so no reader or Android
 * runtime takes part.
 */
package com.ixdavex.mifarehandler.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdavex.mifarehandler.apdu.ApduCommand;
import com.ixdavex.mifarehandler.apdu.ApduResponse;
import com.ixdavex.mifarehandler.model.classic.MifareClassicCard;
import com.ixdavex.mifarehandler.model.classic.SectorLayout;
import com.ixdavex.mifarehandler.util.KeyParser;

import org.junit.Test;

public class CardModelTest {

    @Test
    public void apdusEncodeLcLeAndStatusWords() {
        // An expected length of 256 is encoded as the single Le byte 0, with no Lc and no data
        // bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xCA, 0, 0, 0}, new ApduCommand(0xFF, 0xCA, 0, 0, 256).getBytes());
        // P2 200 appears as 0xC8, and Lc 2 comes before the two data bytes with no Le after them.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD6, 0, (byte) 0xC8, 2, 7, 8},
                new ApduCommand(0xFF, 0xD6, 0, (byte) 200, new byte[]{7, 8}).getBytes());
        // The last two bytes are split off as SW1 and SW2, and the bytes before them are the data.
        ApduResponse r = new ApduResponse(new byte[]{1, 2, (byte) 0x90, 0});
        assertEquals(0x90, r.getSw1());
        assertEquals(0, r.getSw2());
        assertArrayEquals(new byte[]{1, 2}, r.getData());
        // toString renders the whole response as hex, status word included.
        assertEquals("01029000", r.toString());
    }

    @Test
    public void keyParserTakesTwelveHexDigitsOnly() {
        // Lower-case hex is accepted and printed back in upper case.
        assertEquals("A0B1C2D3E4F5", KeyParser.toHexString(KeyParser.parse("a0b1c2d3e4f5")));
        // Ten digits, fourteen digits, a non-hex character and the empty string must each be
        // rejected.
        for (String bad : new String[]{"A0B1C2D3E4", "A0B1C2D3E4F5F6", "G0B1C2D3E4F5", ""}) {
            try {
                KeyParser.parse(bad);
                // Reached only if parse accepted the input; AssertionError is not caught by the
                // handler below, so the test fails and names the input.
                throw new AssertionError(bad);
            }
            catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void classic4kLayoutAndDump() {
        MifareClassicCard card = new MifareClassicCard(CardType.MIFARE_CLASSIC_4K, "01020304");
        SectorLayout layout = card.getLayout();
        // The 40 sectors are 32 small ones of 4 blocks and 8 large ones of 16, and the next check
        // confirms this for sector 32.
        assertEquals(40, layout.getSectorCount());
        assertEquals(16, layout.getBlockCount(32));
        // Sector 31 block 3 gives 31*4+3 = 127, the last of the first 128 blocks. Sector 32 starts
        // at 128. Sector 39 block 15 gives 128+7*16+15 = 255.
        assertEquals(127, layout.getBlockIndex(31, 3));
        assertEquals(128, layout.getBlockIndex(32, 0));
        assertEquals(255, layout.getBlockIndex(39, 15));
        // Only the last block of a sector is its trailer, so in a large sector that is block 15,
        // not block 3.
        assertTrue(layout.isTrailer(39, 15));
        assertFalse(layout.isTrailer(39, 3));

        // 4096 bytes make 256 blocks of 16; each byte holds its index modulo 256, so a shifted or
        // misplaced block would break the round trip.
        byte[] dump = new byte[4096];
        for (int i = 0; i < dump.length; i++)
            dump[i] = (byte) i;
        card.load(dump);
        // Block 255 is sector 39's trailer, while block 131 is block 3 of sector 32, which is a
        // trailer position only in a small sector.
        assertTrue(card.getBlocks()[255] instanceof TrailerBlock);
        assertFalse(card.getBlocks()[131] instanceof TrailerBlock);
        // toBytes must give back the loaded dump byte for byte.
        assertArrayEquals(dump, card.toBytes());
    }

}
