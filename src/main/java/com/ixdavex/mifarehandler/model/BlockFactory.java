/*
 * Picks the block class from the block's position: the last block of a sector becomes a
 * TrailerBlock, any other a plain Block.
 */
package com.ixdavex.mifarehandler.model;

import com.ixdavex.mifarehandler.model.classic.SectorLayout;

public class BlockFactory {

    public static Block create(SectorLayout layout, int sector, int blockInSector, byte[] data) {
        return layout.isTrailer(sector, blockInSector) ? new TrailerBlock(data) : new Block(data);
    }

}
