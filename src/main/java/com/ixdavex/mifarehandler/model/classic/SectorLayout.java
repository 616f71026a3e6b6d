/*
 * Maps sector and in-sector block numbers to absolute blocks and tells trailers apart, for
 * 16-sector and 40-sector cards alike.
 */
package com.ixdavex.mifarehandler.model.classic;

/**
 * Sectors of 4 blocks; on a 4K card, sectors 32 to 39 have 16 blocks each.
 */
public class SectorLayout {

    private int sectorCount;

    public SectorLayout(int sectorCount) {
        this.sectorCount = sectorCount;
    }

    public int getSectorCount() {
        return sectorCount;
    }

    public int getBlockCount(int sector) {
        return sector < 32 ? 4 : 16;
    }

    /**
     * The absolute block number on the card.
     */
    public int getBlockIndex(int sector, int blockInSector) {
        // Sectors below 32 cover blocks 0-127; for example, sector 5 block 3 is 23, and sector 33
        // block 2 is 128 + 16 + 2 = 146.
        return sector < 32 ? sector * 4 + blockInSector : 128 + (sector - 32) * 16 + blockInSector;
    }

    public boolean isTrailer(int sector, int blockInSector) {
        // That is block 3 of a 4-block sector or block 15 of a 16-block one.
        return blockInSector == getBlockCount(sector) - 1;
    }

}
