/*
 * Models a MIFARE Classic card as an array of blocks in absolute order, with a SectorLayout sized
 * from the card type to tell trailers from data blocks. load cuts a dump into typed blocks, and
 * toBytes joins them back together.
 */
package com.ixdavex.mifarehandler.model.classic;

import com.ixdavex.mifarehandler.model.Block;
import com.ixdavex.mifarehandler.model.BlockFactory;
import com.ixdavex.mifarehandler.model.Card;
import com.ixdavex.mifarehandler.model.CardType;

/**
 * The blocks are kept in absolute block order; the dump is their bytes in that order.
 */
public class MifareClassicCard extends Card {

    private SectorLayout layout;
    private Block[] blocks;

    public MifareClassicCard(CardType cardType, String serial) {
        super(cardType, serial);
        // Only MIFARE_CLASSIC_4K gets 40 sectors; every other type, MIFARE_MINI included, gets 16.
        layout = new SectorLayout(cardType == CardType.MIFARE_CLASSIC_4K ? 40 : 16);
    }

    public SectorLayout getLayout() {
        return layout;
    }

    public Block[] getBlocks() {
        return blocks;
    }

    public void setBlocks(Block[] blocks) {
        this.blocks = blocks;
    }

    @Override
    public void load(byte[] dump) {
        // The array is sized from the dump, but only the blocks the layout names are filled; a
        // dump shorter than the layout needs makes arraycopy throw.
        Block[] loaded = new Block[dump.length / 16];
        for (int s = 0; s < layout.getSectorCount(); s++) {
            for (int b = 0; b < layout.getBlockCount(s); b++) {
                // For example, sector 39 block 15 is index 255, which is copied from dump bytes
                // 4080 to 4095.
                int blockIndex = layout.getBlockIndex(s, b);
                byte[] data = new byte[16];
                System.arraycopy(dump, blockIndex * 16, data, 0, 16);
                loaded[blockIndex] = BlockFactory.create(layout, s, b, data);
            }
        }
        // Assigned only after every block is copied, so a failed load keeps the earlier blocks.
        blocks = loaded;
    }

    @Override
    public byte[] toBytes() {
        // blocks must first be set by load or setBlocks, and each block must hold 16 bytes.
        byte[] dump = new byte[blocks.length * 16];
        for (int i = 0; i < blocks.length; i++) {
            System.arraycopy(blocks[i].getData(), 0, dump, i * 16, 16);
        }
        return dump;
    }

}
