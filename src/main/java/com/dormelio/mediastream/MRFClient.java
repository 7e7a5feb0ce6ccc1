/*
 * Describes one client's state at a moment in time: login name, short address, display name, group
 * number and online flag. toByteArray writes these fields with DataOutputStream, and the
 * byte-array constructor reads them back with DataInputStream in the same order. The two strings
 * travel as length-prefixed modified UTF-8.
 */
package com.dormelio.mediastream;

public class MRFClient
  extends MRFPacket
  implements TimedPacket
{
   private short clientAddress;

   private short clientGroup;

   private String clientName;

   private String displayName;

   private boolean online;

   private long time;

   /**
    * Stores the strings as given; null names are allowed here and are only replaced when the
    * client is serialized.
    */
   public MRFClient(String clientName, short clientAddress, String displayName,
    short clientGroup, boolean online, long time)
   {
      super(MRF_CLIENT);

      this.clientName = clientName;
      this.clientAddress = clientAddress;
      this.displayName = displayName;
      this.clientGroup = clientGroup;
      this.online = online;
      this.time = time;
   }

   /**
    * This reads a MRFClient from the supplied byte array. The data is assumed
    * to have client name, address, display name, group index, online flag
    * and time in that order.
    */
   public MRFClient(byte[] packetData)
     throws java.io.IOException
   {
      super(MRF_CLIENT);
      java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
      java.io.DataInputStream istr = new java.io.DataInputStream(bistr);

      // readUTF consumes a 2-byte length and then that many bytes, so where each later field
      // starts depends on the encoded name lengths.
      clientName = istr.readUTF();
      clientAddress = istr.readShort();
      displayName = istr.readUTF();
      clientGroup = istr.readShort();
      online = istr.readBoolean();
      time = istr.readLong();
   }

   public short getClientAddress()
   {
      return clientAddress;
   }

   public short getClientGroup()
   {
      return clientGroup;
   }

   public String getClientName()
   {
      return clientName;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public long getTime()
   {
      return time;
   }

   public boolean isOnline()
   {
      return online;
   }

   public void setOnline(boolean online)
   {
      this.online = online;
   }

   public void setClientAddress(short clientAddress)
   {
      this.clientAddress = clientAddress;
   }

   public void setClientGroup(short clientGroup)
   {
      this.clientGroup = clientGroup;
   }

   public void setClientName(String clientName)
   {
      this.clientName = clientName;
   }

   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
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

      // Null names are written as empty strings, so a decoded client has "" where the sender had
      // null; writeUTF throws UTFDataFormatException if a name encodes to more than 65535 bytes.
      if (clientName == null)
         ostr.writeUTF("");
      else
         ostr.writeUTF(clientName);

      ostr.writeShort(clientAddress);

      if (displayName == null)
         ostr.writeUTF("");
      else
         ostr.writeUTF(displayName);

      ostr.writeShort(clientGroup);
      ostr.writeBoolean(online);
      ostr.writeLong(time);

      // For example, name "ab" and display name "c" produce 4 + 2 + 3 + 2 + 1 + 8 = 20 bytes.
      return bostr.toByteArray();
   }

   public String toString()
   {
      return "MRFClient: " + clientName + ", address: " + clientAddress
         + ", displayName: " + displayName + ", group: " + clientGroup
         + ", online: " + online + ", time: " + decodeTime(time);
   }

}
