package com.dormelio.mediastream;

/**
 * MRFHeader is a class for holding the header information for a recording.
 */
public class MRFHeader
  extends MRFPacket
{
   /**
    * The version defaults to 1.1 and is written with every header. Reading replaces it with the
    * stored values, and no setter changes it.
    */
   private short majorVersion = MRF_VERSION_MAJOR;

   private short minorVersion = MRF_VERSION_MINOR;

   /** date is the time this recording was created. */
   private long date;

   /** preferred width for playback */
   private int width;

   /** preferred height for playback */
   private int height;

   private String recordingName;

   /** Creates new MRFHeader with recording name, date, width, height. */
   public MRFHeader(String recordingName, long date, int width, int height)
   {
      super(MRF_HEADER);

      this.date = date;
      this.recordingName = recordingName;
      this.width = width;
      this.height = height;
   }

   /** Creates a new MRFHeader from a byte array. */
   public MRFHeader(byte[] packetData)
     throws java.io.IOException
   {
      super(MRF_HEADER);
      java.io.ByteArrayInputStream bistr =
        new java.io.ByteArrayInputStream(packetData);
      java.io.DataInputStream istr = new java.io.DataInputStream(bistr);

      // The order is date, name, major version, minor version, width, height, and it must match
      // toByteArray.
      date = istr.readLong();
      recordingName = istr.readUTF();
      majorVersion = istr.readShort();
      minorVersion = istr.readShort();
      width = istr.readInt();
      height = istr.readInt();
   }

   /** getHeight returns the suggested height for playback. */
   public int getHeight()
   {
      return height;
   }

   /** getRecordingName returns the name assigned to the recording. */
   public String getRecordingName()
   {
      return recordingName;
   }

   /** getTime returns the time the recording was made. */
   public long getTime()
   {
      // getTime and setTime work on date. There is no separate time field.
      return date;
   }

   /** getWidth returns the suggested width for playback. */
   public int getWidth()
   {
      return width;
   }

   /** setHeight sets the suggested height for playback. */
   public void setHeight(int height)
   {
      this.height = height;
   }

   /** setRecordingName sets the name for the recording. */
   public void setRecordingName(String recordingName)
   {
      this.recordingName = recordingName;
   }

   /** setTime sets the time the recording was made. */
   public void setTime(long time)
   {
      this.date = time;
   }

   /** setWidth sets the suggested width fro playback. */
   public void setWidth(int width)
   {
      this.width = width;
   }

   /** toByteArray returns the bytes that define this MRFHeader. */
   public byte[] toByteArray()
     throws java.io.IOException
   {
      java.io.ByteArrayOutputStream bostr =
        new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream ostr = new java.io.DataOutputStream(bostr);

      // A name of "ab" gives 8+4+2+2+4+4 = 24 bytes.
      ostr.writeLong(date);
      // recordingName must be non-null here, or writeUTF throws NullPointerException.
      ostr.writeUTF(recordingName);
      ostr.writeShort(majorVersion);
      ostr.writeShort(minorVersion);
      ostr.writeInt(width);
      ostr.writeInt(height);

      return bostr.toByteArray();
   }

   /** toString creates a string that represents the MRFHeader class. */
   public String toString()
   {
      return "MRFHeader: " + recordingName + ", date: " + date + ", width: "
         + width + ", height: " + height + "Version: " + majorVersion + "."
         + minorVersion;
   }
}
