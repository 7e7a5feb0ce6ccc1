/*
 * Wraps the deflated bytes of one tile, as built by ImageUtilities.compressTileData; the array is
 * stored and returned by reference, not copied.
 */
package com.dormelio.mediastream.imageprocessing;

/**
 * Compressed screen tile data, 16 by 16 pixels.
 */
public class CompressedTile
{

	public byte[] compressedTile;

	public CompressedTile(byte[] compressedTile)
	{
		this.compressedTile = compressedTile;
	}

	public byte[] getCompressedTile()
	{
		return (this.compressedTile);
	}

	/**
	 * Reports only the compressed byte count, not the tile contents.
	 */
	@Override
	public String toString()
	{
		return ("CompressedTile, len: " + this.compressedTile.length);
	}
}
