/*
 * Pairs one Tile with a set of tile numbers, seeded with that tile's own number. Adding a
 * duplicate or removing an absent number leaves the set unchanged and returns false.
 */
package com.dormelio.mediastream.imageprocessing;

import java.util.HashSet;
import java.util.Iterator;

public class TileNumberSet
{
    private Tile tile;

    private HashSet tileNumberSet = new HashSet();

    public TileNumberSet(Tile tile)
    {
        this.tile = tile;
        this.tileNumberSet.add(tile.getTileNumber());
    }

    public Tile getTile()
    {
        return tile;
    }

    public boolean isEmpty()
    {
        return this.tileNumberSet.isEmpty();
    }

    public boolean addTileNumber(Integer tileNumber)
    {
        return this.tileNumberSet.add(tileNumber);
    }

    public boolean removeTileNumber(Integer tileNumber)
    {
        return this.tileNumberSet.remove(tileNumber);
    }

    public Iterator iterator()
    {
        return this.tileNumberSet.iterator();
    }

    /**
     * The seed number counts until it is removed.
     */
    public int tileCount()
    {
        return this.tileNumberSet.size();
    }
}
