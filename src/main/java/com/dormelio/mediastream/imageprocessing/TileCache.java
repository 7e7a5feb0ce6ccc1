/*
 * Deduplicates tiles by pixel CRC: tileToCRCMap maps each tile number to its CRC, and crcTileMap
 * maps each CRC to a CRCMapEntry holding one template Tile and the set of tile numbers sharing
 * that CRC. addTile, removeTile and the iterator's remove update both maps together, so a cached
 * number is a key in the first map and a member of its CRC's entry in the second. getTile answers
 * with the shared template, and TileNumberIterator walks every entry's numbers.
 */
package com.dormelio.mediastream.imageprocessing;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class TileCache
{
    private Hashtable tileToCRCMap = new Hashtable();
    private Hashtable crcTileMap = new Hashtable();

    /**
     * Looks up the CRC first, then its entry; the result is the entry's template, whose own tile
     * number and location may belong to another tile with the same CRC. Null for an unknown
     * number.
     */
    public Tile getTile(Integer tileNumber)
    {
        Integer crc = (Integer) this.tileToCRCMap.get(tileNumber);
        if (crc != null)
        {
            CRCMapEntry entry = (CRCMapEntry) crcTileMap.get(crc);
            if (entry != null) return entry.getTile();
        }

        return null;
    }

    /**
     * Checks only the number-to-CRC map.
     */
    public boolean contains(Integer tileNum)
    {
        Integer crc = (Integer) this.tileToCRCMap.get(tileNum);
        return (crc != null);
    }

    public void addTile(Tile tile)
    {
        // A number already cached with the same CRC is left untouched; with a different CRC it is
        // first taken out of its old entry, which is dropped if that empties it.
        Integer oldCRC = (Integer) this.tileToCRCMap.get(tile.getTileNumber());
        boolean updateCRC = true;
        if (oldCRC != null)
        {
            updateCRC = !oldCRC.equals(tile.getTileCRC());

            if (!updateCRC) return;

            removeCRCEntry(oldCRC, tile.getTileNumber());
        }

        // The first tile seen with a CRC becomes that CRC's template; later tiles only add their
        // numbers to the entry.
        CRCMapEntry entry = (CRCMapEntry) crcTileMap.get(tile.getTileCRC());
        if (entry == null)
        {
            entry = new CRCMapEntry(tile);
            tile.getCompressedTile(); // builds and caches the compressed form
            this.crcTileMap.put(tile.getTileCRC(), entry);
        }
        else
        {
            entry.addTile(tile);

        }

        this.tileToCRCMap.put(tile.getTileNumber(), tile.getTileCRC());
    }

    public void removeTile(Integer tileNumber)
    {
        Integer crc = (Integer) this.tileToCRCMap.get(tileNumber);
        if (crc == null) return;

        removeCRCEntry(crc, tileNumber);
        this.tileToCRCMap.remove(tileNumber);
    }

    private void removeCRCEntry(Integer crc, Integer tileNumber)
    {
        CRCMapEntry entry = (CRCMapEntry) crcTileMap.get(crc);
        if (entry != null)
        {
            entry.removeTile(tileNumber);
            if (entry.isEmpty()) this.crcTileMap.remove(crc);
        }
    }

    /**
     * Returns the entry's own set rather than a copy, so edits through it bypass tileToCRCMap;
     * null when no tile has this CRC.
     */
    public Set getTileSet(Integer tileCRC)
    {
        CRCMapEntry entry = (CRCMapEntry) this.crcTileMap.get(tileCRC);

        if (entry == null)
        {
            return null;
        }
        else
        {
            return entry.tileNumberSet;
        }
    }

    public Iterator iterator()
    {
        return new TileNumberIterator();
    }

    class TileNumberIterator implements Iterator
    {
        Iterator crcIterator;

        Iterator tileNumberIterator = null;

        CRCMapEntry crcEntry = null;

        Integer tileNumber = null;

        /**
         * With an empty cache tileNumberIterator stays null, so hasNext returns false at once.
         */
        public TileNumberIterator()
        {
            this.crcIterator = crcTileMap.values().iterator();

            if (this.crcIterator.hasNext())
            {
                this.crcEntry = ((CRCMapEntry) this.crcIterator.next());
                this.tileNumberIterator = this.crcEntry.tileNumberSet.iterator();
            }
            else
            {
                this.tileNumberIterator = null;
            }
        }

        public boolean hasNext()
        {
            // if there is no next get the next crcEntry and associated
            // tileNumberSet iterator; done here, not in next, so that remove still acts on the
            // entry that gave the last tile number
            if ((this.tileNumberIterator != null) && !this.tileNumberIterator.hasNext())
            {
                if (this.crcIterator.hasNext())
                {
                    this.crcEntry = (CRCMapEntry) this.crcIterator.next();
                    this.tileNumberIterator = this.crcEntry.tileNumberSet.iterator();
                }
                else
                {
                    this.tileNumberIterator = null;
                }
            }

            return ((this.tileNumberIterator != null) && this.tileNumberIterator.hasNext());
        }

        /**
         * Calling hasNext first moves on to the next entry's set when the current one is used up.
         */
        public Object next()
        {
            hasNext();
            this.tileNumber = (Integer) this.tileNumberIterator.next();

            return this.tileNumber;
        }

        /**
         * Needs a prior next; drops the entry from crcTileMap once its set empties, and clears the
         * number from tileToCRCMap too.
         */
        public void remove()
        {
            if ((this.crcEntry == null) || (this.tileNumber == null))
            {
                throw new IllegalStateException("Cannot remove with TileNumberIterator");
            }

            this.tileNumberIterator.remove();

            if (this.crcEntry.tileNumberSet.isEmpty()) this.crcIterator.remove();

            tileToCRCMap.remove(tileNumber);
        }
    }

    /**
     * One CRC's template tile plus the numbers sharing it; peakEntries is the largest set size
     * addTile has seen since the last rebuild.
     */
    class CRCMapEntry
    {
        private final static int INITIAL_CAPACITY = 10;

        private final static float LOAD_FACTOR = 0.75f;

        Tile tileTemplate;

        HashSet tileNumberSet = new HashSet(INITIAL_CAPACITY, LOAD_FACTOR);

        float peakEntries = 0;

        public CRCMapEntry(Tile tileTemplate)
        {
            this.tileTemplate = tileTemplate;
            this.tileNumberSet.add(tileTemplate.getTileNumber());
        }

        public Tile getTile()
        {
            return tileTemplate;
        }

        public boolean contains(Integer tileNumber)
        {
            return this.tileNumberSet.contains(tileNumber);
        }

        public boolean isEmpty()
        {
            return this.tileNumberSet.isEmpty();
        }

        public boolean addTile(Tile tile)
        {
            boolean added = this.tileNumberSet.add(tile.getTileNumber());

            if (this.tileNumberSet.size() > this.peakEntries) this.peakEntries = this.tileNumberSet.size();

            return added;
        }

        public boolean removeTile(Integer tileNumber)
        {
            boolean removed = this.tileNumberSet.remove(tileNumber);

            // With peak 40 the threshold is 30, so falling to 29 numbers rebuilds the set and
            // resets peak to 29; since newCapacity is at least 10, a peak of 13 or less never
            // triggers a rebuild.
            int newCapacity = Math.max(this.tileNumberSet.size(), INITIAL_CAPACITY);

            // shrink the set once it has fallen well below its peak size
            if (newCapacity < this.peakEntries * LOAD_FACTOR)
            {
                this.tileNumberSet = new HashSet(this.tileNumberSet);
                this.peakEntries = this.tileNumberSet.size();
            }

            return removed;
        }
    }
}
