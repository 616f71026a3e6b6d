/*
 * Carries one key together with the sector it opens and the range of blocks in that sector to use
 * it on.
 */
package com.ixdavex.mifarehandler.model.classic;

/**
 * A key for one sector, with the sector's first block (within the sector) and its block count.
 */
public class SectorKey {

    private MifareKey key;
    private int sector;
    /**
     * Counted from 0 inside the sector; SectorLayout.getBlockIndex turns sector and block into the
     * absolute block number.
     */
    private int block;
    private int blockCount;

    public SectorKey(MifareKey key, int sector, int block, int blockCount) {
        this.key = key;
        this.sector = sector;
        this.block = block;
        this.blockCount = blockCount;
    }

    public MifareKey getKey() {
        return key;
    }

    public int getSector() {
        return sector;
    }

    public int getBlock() {
        return block;
    }

    public int getBlockCount() {
        return blockCount;
    }

}
