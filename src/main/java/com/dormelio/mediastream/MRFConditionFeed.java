package com.dormelio.mediastream;

/**
 * <code>MRFConditionFeed</code> is a container for a feed index and
 * its condition data.
 * 
 */
public class MRFConditionFeed extends MRFPacket
{
   private short feedIndex;

   private byte[] data;

   /**
    * Creates a new instance of <code>MRFConditionFeed</code> with the 
    * supplied feed index and a copy of the supplied data.
    * 
    * @param feedIndex index of the feed
    * @param data    data as byte array
    */
   public MRFConditionFeed(short feedIndex, byte[] data)
   {
      super(MRF_CONDITION_FEED);
      this.feedIndex = feedIndex;
      // Copies the array, so later changes by the caller do not alter this packet. A null array
      // throws NullPointerException.
      setConditionData(data);
   }


   /**
    * This reads a MRFConditionFeed from the supplied byte array. The data is
    * assumed to have the feed index in a short followed by the condition data.
    *  
    * @param packetData data as a byte array
    * @throws java.io.IOException
    */
   public MRFConditionFeed(byte[] packetData)
     throws java.io.IOException
   {
      super(MRF_CONDITION_FEED);
      java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
      java.io.DataInputStream istr = new java.io.DataInputStream(bistr);

      feedIndex = istr.readShort();
      // All bytes after the index are condition data. The data has no length of its own, so it
      // must stay the last field.
      data = new byte[istr.available()];
      istr.read(data);
   }

   /**
    * Get the feed index value.
    * 
    * @return the feed index as a short
    */
   public short getFeedIndex()
   {
      return feedIndex;
   }

   /**
    * Returns the internal array, not a copy.
    */
   public byte[] getData()
   {
      return data;
   }

   /**
    * Set the feed index.
    * 
    * @param feedIndex feed index to set. 
    */
   public void setFeedIndex(short feedIndex)
   {
      this.feedIndex = feedIndex;
   }

   public void setConditionData(byte[] data)
   {
      this.data = new byte[data.length];
      System.arraycopy(data, 0, this.data, 0, data.length);
   }

   public byte[] toByteArray()
     throws java.io.IOException
   {
      java.io.ByteArrayOutputStream bostr =
        new java.io.ByteArrayOutputStream();

      java.io.DataOutputStream ostr = new java.io.DataOutputStream(bostr);
      // Output is the 2-byte index followed by the raw data, so 5 data bytes give 7 bytes.
      ostr.writeShort(feedIndex);
      ostr.write(data);

      return bostr.toByteArray();
   }

   // provide a nice string version of instance
   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("MRFConditionFeed: " + feedIndex + ": ");

      for (int i = 0; i < data.length; i++)
      {
         // Bytes are sign-extended before printing, so -1 shows as ffffffff.
         buf.append(Integer.toHexString(data[i]));
         if (i + 1 < data.length)
            buf.append(", ");
      }

      return buf.toString();
   }
}
