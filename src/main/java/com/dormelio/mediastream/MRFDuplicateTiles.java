/*
 * Records a master tile number and the tile numbers that duplicate it, for one feed at one time,
 * and converts this to and from bytes. The byte form is feed index, time, a tile count that
 * includes the master, the master, then each duplicate. All of these are big-endian shorts except
 * the 8-byte time. toString prints the tiles as a hex table.
 */
package com.dormelio.mediastream;

public class MRFDuplicateTiles
  extends MRFPacket
  implements FeedPacket, TimedPacket
  {



  private short feedIndex;
  private long time;
  private short masterTile;
  private short[] duplicateTiles = null;


  // the first entry of indices is the master tile, the rest are its duplicates
  public MRFDuplicateTiles(short feedIndex, short[] indices, long time)
    {
    super(MRF_DUPLICATE_TILES);

    // indices needs at least one entry; for example {5, 7, 9} gives master 5 and duplicates {7,
    // 9}.
    this.feedIndex = feedIndex;
    this.masterTile = indices[0];
    this.duplicateTiles = new short[indices.length - 1];
    this.time = time;
    System.arraycopy(indices, 1, this.duplicateTiles, 0, indices.length - 1);
    }


  public MRFDuplicateTiles(byte[] packetData)
    throws java.io.IOException
    {
    super(MRF_DUPLICATE_TILES);
    java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
    java.io.DataInputStream istr = new java.io.DataInputStream(bistr);

    feedIndex = istr.readShort();
    time = istr.readLong();
    short tileCount = istr.readShort();

    // A count of zero or less reads nothing more, leaving master tile 0 and no duplicate array.
    if(tileCount > 0)
      {
      masterTile = istr.readShort();
      duplicateTiles = new short[tileCount - 1];
      for(int i = 1; i < tileCount; i++)
        duplicateTiles[i - 1] = istr.readShort();
      }
    }


  public short getFeedIdx()
    {
    return(feedIndex);
    }

  public short[] getDuplicateTiles()
    {
    return(duplicateTiles);
    }


  public short getMasterTile()
    {
    return(masterTile);
    }


  public long getTime()
    {
    return(time);
    }



  public void setFeedIdx(short feedIdx)
    {
    this.feedIndex = feedIdx;
    }



  public void setTime(long time)
    {
    this.time = time;
    }


  public byte[] toByteArray()
    throws java.io.IOException
    {
    java.io.ByteArrayOutputStream bostr =
        new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream ostr = new java.io.DataOutputStream(bostr);

    ostr.writeShort(feedIndex);
    ostr.writeLong(time);
    // The count is the number of duplicates plus one for the master, so duplicates {7, 9} give 3,
    // as the reader expects.
    ostr.writeShort(duplicateTiles.length + 1);
    ostr.writeShort(masterTile);
    for(int i=0; i < duplicateTiles.length; i++)
      ostr.writeShort(duplicateTiles[i]);

    return(bostr.toByteArray());
    }


  public String toString()
    {
    StringBuffer buf = new StringBuffer();

    if((duplicateTiles != null) && (duplicateTiles.length > 0))
      {
      // Masking with 0xffff keeps a negative short to four hex digits, so -1 prints as ffff
      // instead of ffffffff.
      buf.append("MRFDuplicateTiles: (" + duplicateTiles.length + ") Master: " + Integer.toHexString(0xffff & masterTile) + "\n");

      // 16 right-aligned hex values per line, split into two groups of 8
      int index = 0;
      String str;
      while(index < duplicateTiles.length)
        {
        buf.append(" ");
        int i = 0;
        while((i < 16) && (index < duplicateTiles.length))
          {
          str = Integer.toHexString(0xffff & duplicateTiles[index]);
          buf.append(" ");
          // Pads each value to width 4 and adds two extra spaces after the eighth value of a row;
          // for example 0x1a appears as a space followed by "  1a".
          for(int j=4; j > str.length(); --j)
            buf.append(" ");
          buf.append(str);
          if(i == 7)
            buf.append("  ");
          ++i;
          ++index;
          }
        buf.append("\n");
        }
      }
    else
      {
      buf.append("MRFDuplicateTiles: - NO TILES -\n");
      }

    return(buf.toString());
    }


  }
