/*
 * Reads or writes every sector of a MIFARE Classic card through SectorAccess. Keys come from a
 * flat list, with key A of sector i at index 2i and key B at 2i+1, so the list must hold two
 * entries per sector. Writing sends the card model's current block array and tries key A before
 * key B for each sector. Reading tries the supplied pair, falls back to the default pair and
 * retries with pauses. It stores the collected blocks back on the card model only after every
 * sector has been read.
 */
package com.ixdavex.mifarehandler.card.ops;

import com.ixdavex.mifarehandler.card.CardSession;
import com.ixdavex.mifarehandler.card.SectorAccess;
import com.ixdavex.mifarehandler.model.Block;
import com.ixdavex.mifarehandler.model.CardException;
import com.ixdavex.mifarehandler.model.DefaultKeys;
import com.ixdavex.mifarehandler.model.TrailerBlock;
import com.ixdavex.mifarehandler.model.classic.KeyType;
import com.ixdavex.mifarehandler.model.classic.MifareClassicCard;
import com.ixdavex.mifarehandler.model.classic.MifareKey;
import com.ixdavex.mifarehandler.model.classic.SectorKey;
import com.ixdavex.mifarehandler.model.classic.SectorLayout;

import java.util.ArrayList;
import java.util.List;

public class MifareClassicOperations extends CardOperation {

    private SectorAccess sectors;
    /**
     * Fallback keys used only when reading, both built from DefaultKeys.DEFAULT_KEY, one per key
     * type.
     */
    private MifareKey defaultKeyA = new MifareKey(KeyType.A, DefaultKeys.DEFAULT_KEY);
    private MifareKey defaultKeyB = new MifareKey(KeyType.B, DefaultKeys.DEFAULT_KEY);

    public MifareClassicOperations(CardSession session) {
        super(session);
        sectors = new SectorAccess(session);
    }

    private void writeSectorWithKey(int i, SectorLayout layout, MifareKey key) throws CardException {
        // Each sector write receives the card's whole block array, which writeSector indexes by
        // absolute block number.
        Block[] blocks = ((MifareClassicCard) session.getCard()).getBlocks();
        SectorKey sectorKey = new SectorKey(key, i, 0, layout.getBlockCount(i));
        sectors.writeSector(sectorKey, blocks);
    }

    private Block[] readSectorWithKeys(int i, SectorLayout layout, MifareKey keyA, MifareKey keyB) throws CardException {
        Block[] blocks;

        try {
            blocks = readSectorWithKey(i, layout, keyA);
        } catch (Exception e1) {
            try {
                blocks = readSectorWithKey(i, layout, keyB);
            } catch (Exception e2) {
                throw new CardException(e1.getMessage() + " | " + e2.getMessage());
            }
        }
        return blocks;
    }

    private Block[] readSectorWithKey(int i, SectorLayout layout, MifareKey key) throws CardException {
        SectorKey sectorKey = new SectorKey(key, i, 0, layout.getBlockCount(i));
        return sectors.readSector(sectorKey);
    }

    public void writeAllSectors(List<byte[]> keys) throws CardException {
        SectorLayout layout = sectors.getLayout();

        for (int i = 0; i < layout.getSectorCount(); i++) {
            // Sector 3, for example, uses entries 6 and 7. If neither key writes a sector, the
            // loop stops there and earlier sectors remain written.
            MifareKey suppliedKeyA = new MifareKey(KeyType.A, keys.get(i * 2));
            MifareKey suppliedKeyB = new MifareKey(KeyType.B, keys.get(i * 2 + 1));

            try {
                writeSectorWithKey(i, layout, suppliedKeyA);
            } catch (Exception e1) {
                try {
                    writeSectorWithKey(i, layout, suppliedKeyB);
                } catch (Exception e2) {
                    throw new CardException(e1.getMessage() + " | " + e2.getMessage());
                }
            }
        }

    }

    public void readAllSectors(List<byte[]> keys) throws CardException {
        SectorLayout layout = sectors.getLayout();

        List<Block> blocks = new ArrayList<Block>();
        for (int i = 0; i < layout.getSectorCount(); i++) {
            MifareKey suppliedKeyA = new MifareKey(KeyType.A, keys.get(i * 2));
            MifareKey suppliedKeyB = new MifareKey(KeyType.B, keys.get(i * 2 + 1));

            int rounds = 0;
            Block[] sectorBlocks;
            // retry with the supplied keys, then with the default keys
            while (true) {
                // A round counts as failed only when all four keys fail. The sixth failed round
                // throws with the supplied-key error, so there are at most six rounds, with a 100
                // ms pause after each of the first five.
                try {
                    sectorBlocks = readSectorWithKeys(i, layout, suppliedKeyA, suppliedKeyB);
                } catch (Exception e1) {
                    try {
                        sectorBlocks = readSectorWithKeys(i, layout, defaultKeyA, defaultKeyB);
                    } catch (Exception e2) {
                        rounds++;
                        if (rounds == 6)
                            throw new CardException(e1.getMessage());
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e3) {
                            // An interrupt during the pause ends the retries and stays set.
                            Thread.currentThread().interrupt();
                            throw new CardException(e1.getMessage());
                        }
                        continue;
                    }
                }

                break;
            }


            for (int b = 0; b < sectorBlocks.length; b++) {
                Block block = sectorBlocks[b];
                // Trailer blocks are given both supplied keys even when the sector was read with
                // the default keys.
                if (block instanceof TrailerBlock) {
                    ((TrailerBlock) block).setKey(suppliedKeyA);
                    ((TrailerBlock) block).setKey(suppliedKeyB);
                }
                blocks.add(block);
                System.out.println("S" + i + "|B" + b + " " + sectorBlocks[b]);
            }



        }

        // The card's blocks are replaced only here, so a failure in any sector leaves the previous
        // blocks unchanged; the new array holds the sectors' blocks in sector order.
        Block[] blockArray = new Block[blocks.size()];
        blocks.toArray(blockArray);
        ((MifareClassicCard) session.getCard()).setBlocks(blockArray);

    }

}
