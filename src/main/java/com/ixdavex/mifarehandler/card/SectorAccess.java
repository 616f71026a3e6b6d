/*
 * Reads and writes the blocks of one MIFARE Classic sector, using the sector layout of the
 * session's card. Each read or write first loads the SectorKey's key with loadKey and
 * authenticates with it, and only then transmits block commands. Both of those steps throw
 * AuthenticationException on a non-success status. The session's card must be a MifareClassicCard,
 * because getLayout casts it.
 */
package com.ixdavex.mifarehandler.card;

import com.ixdavex.mifarehandler.apdu.ApduCommand;
import com.ixdavex.mifarehandler.apdu.ApduResponse;
import com.ixdavex.mifarehandler.model.AuthenticationException;
import com.ixdavex.mifarehandler.model.Block;
import com.ixdavex.mifarehandler.model.BlockFactory;
import com.ixdavex.mifarehandler.model.CardException;
import com.ixdavex.mifarehandler.model.TrailerBlock;
import com.ixdavex.mifarehandler.model.classic.KeyType;
import com.ixdavex.mifarehandler.model.classic.MifareClassicCard;
import com.ixdavex.mifarehandler.model.classic.SectorKey;
import com.ixdavex.mifarehandler.model.classic.SectorLayout;
import com.ixdavex.mifarehandler.util.KeyParser;

public class SectorAccess {

    private CardSession session;

    public SectorAccess(CardSession session) {
        this.session = session;
    }

    /**
     * P2 is 0x00 for key A and 0x01 for key B; authenticate ends its data with the same 0/1 value,
     * so the two must stay in step.
     */
    private void loadKey(SectorKey sectorKey) throws CardException {
        ApduCommand c = new ApduCommand(0xFF, 0x82, 0x00,
                (sectorKey.getKey().getType() == KeyType.A ? 0x00 : 0x01),
                sectorKey.getKey().getBytes());

        ApduResponse r = session.getTransport().transmit(c);
        if (!ApduStatus.isSuccess(r))
            throw new AuthenticationException("Key load error. Sector:  " + sectorKey.getSector() + ", Block: " + sectorKey.getBlock() + " Key: " + sectorKey.getKey().getType().name() + " : " + KeyParser.toHexString(sectorKey.getKey().getBytes()) + ", Response: " + r);
    }

    private void authenticate(SectorKey sectorKey) throws CardException {
        // Authentication targets the block at offset block+1 within the sector, converted to an
        // absolute index by the layout and cut to a byte; the key code is 0x60 for key A and 0x61
        // for key B.
        byte b = (byte) getLayout().getBlockIndex(sectorKey.getSector(), sectorKey.getBlock() + 1);
        int keyCode = (sectorKey.getKey().getType() == KeyType.A ? 0x60 : 0x61);

        ApduCommand c = new ApduCommand(0xFF, 0x86, 0x00, 0x00,
                new byte[]{0x01, 0x00, b,
                        (byte) keyCode,
                        (byte) (sectorKey.getKey().getType() == KeyType.A ? 0x00 : 0x01)});

        ApduResponse r = session.getTransport().transmit(c);
        if (!ApduStatus.isSuccess(r))
            throw new AuthenticationException("Auth error. Sector: " + sectorKey.getSector() + ", Block: " + sectorKey.getBlock() + " Key: " + sectorKey.getKey().getType().name() + " : " + KeyParser.toHexString(sectorKey.getKey().getBytes()) + ", Response: " + r);
    }

    public SectorLayout getLayout() {
        return ((MifareClassicCard) session.getCard()).getLayout();
    }

    public void writeSector(SectorKey sectorKey, Block[] blocks) throws CardException {
        loadKey(sectorKey);
        authenticate(sectorKey);

        // Sector 0 starts at offset 1, so its first block is never written. blockIndex is
        // absolute, so blocks must be the whole card's block array rather than this sector's; if
        // the layout puts the sector's start at 4 and it has 4 blocks, blocks[4] to blocks[7] are
        // written.
        for (int i = (sectorKey.getSector() == 0 ? 1 : 0); i < sectorKey.getBlockCount(); i++) {
            int blockIndex = getLayout().getBlockIndex(sectorKey.getSector(), sectorKey.getBlock()) + i;
            // A block the layout marks as trailer must be a TrailerBlock in the array, or the
            // write stops with a CardException before sending it; blocks earlier in the sector
            // stay written.
            if (getLayout().isTrailer(sectorKey.getSector(), sectorKey.getBlock() + i)) {
                //TRAILER block
                if (!(blocks[blockIndex] instanceof TrailerBlock))
                    throw new CardException("Incorrect block for trailer");
            }

            ApduCommand c = new ApduCommand(0xFF, 0xD6, 0x00, blockIndex, blocks[blockIndex].getData());
            ApduResponse r = session.getTransport().transmit(c);
            if (!ApduStatus.isSuccess(r))
                throw new CardException("Write error. Sector: " + sectorKey.getSector() + ", Block: " + sectorKey.getBlock() + " Key: " + sectorKey.getKey().getType().name() + " : " + KeyParser.toHexString(sectorKey.getKey().getBytes()) + ", Response: " + r);
        }

    }

    public Block[] readSector(SectorKey sectorKey) throws CardException {
        loadKey(sectorKey);
        authenticate(sectorKey);

        // Unlike writeSector, the returned array is indexed from 0 relative to the sector, and for
        // sector 0 it includes the first block.
        Block[] blocks = new Block[sectorKey.getBlockCount()];
        for (int i = 0; i < sectorKey.getBlockCount(); i++) {
            byte b = (byte) getLayout().getBlockIndex(sectorKey.getSector(), sectorKey.getBlock() + i);

            ApduCommand c = new ApduCommand(0xFF, 0xB0, 0x00, b, 0x10);
            ApduResponse r = session.getTransport().transmit(c);
            if (ApduStatus.isSuccess(r)) {
                // BlockFactory turns each reply into a typed block according to its position in
                // the layout.
                blocks[i] = BlockFactory.create(getLayout(), sectorKey.getSector(), sectorKey.getBlock() + i, r.getData());
            } else
                throw new CardException("Read error. Sector: " + sectorKey.getSector() + ", Block: " + sectorKey.getBlock() + " Key: " + sectorKey.getKey().getType().name() + " : " + KeyParser.toHexString(sectorKey.getKey().getBytes()) + ", Response: " + r);
        }
        return blocks;
    }

}
