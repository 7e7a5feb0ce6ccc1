/*
 * Describes a change to a group, marked by a type byte of CREATE, DELETE or RENAME, with the
 * group's name, its id and a time. Only RENAME packets also carry the previous name and id, so the
 * byte layout depends on the type. toByteArray appends those two fields only for RENAME, and the
 * byte-array constructor reads them only then.
 */
package com.dormelio.mediastream;

public class MRFGroup
  extends MRFPacket
  implements TimedPacket
{
   public final static byte CREATE = 1;

   public final static byte DELETE = 2;

   public final static byte RENAME = 3;

   /**
    * The previous name and id are kept for any type, but only a RENAME serializes them.
    */
   public MRFGroup(String groupName, short groupId, String prevGroupName,
    short prevGroupId, byte type, long time)
   {
      super(MRF_GROUP);
      this.groupName = groupName;
      this.groupId = groupId;
      this.prevGroupName = prevGroupName;
      this.prevGroupId = prevGroupId;
      this.type = type;
      this.time = time;
   }

   /**
    * This reads a MRFGroup from the supplied byte array. The data is assumed to
    * have a type, group name, group id, time, and if of type RENAME, a previous
    * group name and previous group id.
    */
   public MRFGroup(byte[] packetData)
     throws java.io.IOException
   {
      super(MRF_GROUP);
      java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
      java.io.DataInputStream istr = new java.io.DataInputStream(bistr);

      type = istr.readByte();
      groupName = istr.readUTF();
      groupId = istr.readShort();
      time = istr.readLong();
      // The type must be read first because it decides whether the two trailing fields exist;
      // other types get null and 0 here.
      if (type == RENAME)
      {
         prevGroupName = istr.readUTF();
         prevGroupId = istr.readShort();
      }
      else
      {
         prevGroupName = null;
         prevGroupId = 0;
      }
   }

   private short groupId;

   private String groupName;

   private short prevGroupId;

   private String prevGroupName;

   private long time;

   private byte type;

   public short getGroupId()
   {
      return groupId;
   }

   public String getGroupName()
   {
      return groupName;
   }

   public short getPrevGroupId()
   {
      return prevGroupId;
   }

   public String getPrevGroupName()
   {
      return prevGroupName;
   }

   public long getTime()
   {
      return time;
   }

   public byte getType()
   {
      return type;
   }

   public void setGroupId(short groupId)
   {
      this.groupId = groupId;
   }

   public void setGroupName(String groupName)
   {
      this.groupName = groupName;
   }

   public void setPrevGroupId(short prevGroupId)
   {
      this.prevGroupId = prevGroupId;
   }

   public void setPrevGroupName(String prevGroupName)
   {
      this.prevGroupName = prevGroupName;
   }

   public void setTime(long time)
   {
      this.time = time;
   }

   /**
    * Changing the type to or from RENAME changes which fields toByteArray writes.
    */
   public void setType(byte type)
   {
      this.type = type;
   }

   public byte[] toByteArray()
     throws java.io.IOException
   {
      java.io.ByteArrayOutputStream bostr =
        new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream ostr = new java.io.DataOutputStream(bostr);

      ostr.writeByte(type);

      // Null names are written as empty strings, so they decode as "" rather than null.
      if (groupName == null)
         ostr.writeUTF("");
      else
         ostr.writeUTF(groupName);

      ostr.writeShort(groupId);
      ostr.writeLong(time);

      // For example, a CREATE for group "g" takes 1 + 3 + 2 + 8 = 14 bytes, and a RENAME from "f"
      // adds 3 + 2, making 19.
      if (type == RENAME)
      {
         if (prevGroupName == null)
            ostr.writeUTF("");
         else
            ostr.writeUTF(prevGroupName);
         ostr.writeShort(prevGroupId);
      }

      return bostr.toByteArray();
   }

   public String toString()
   {
      return "MRFGroup: " + groupName + ", id: " + groupId + ", prevName: "
         + prevGroupName + ", prevId: " + prevGroupId + ", type: " + type
         + ", time: " + decodeTime(time);
   }

}
