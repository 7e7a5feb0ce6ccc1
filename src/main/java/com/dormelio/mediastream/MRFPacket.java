package com.dormelio.mediastream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The MRFPacket is the abstract base class for all MRFile packets. It provides
 * static methods for writing and reading MRFPacket instances to
 * media recording files.
 */
public abstract class MRFPacket
{

    /** True if packet debugging is turned on, false otherwise. */
    public static final boolean PACKET_DEBUG =
            System.getProperty("packetdebug", null) != null;

    /** Packet type id for unknown packet types. */
    public static final byte MRF_UNKNOWN = (byte)0;
    /** Packet type id for the media recording file header. */
    public static final byte MRF_HEADER = (byte)1;
    /** Packet type id for module packets. */
    public static final byte MRF_MODULE = (byte)2;
    /** Packet type id for feed packets. */
    public static final byte MRF_FEED = (byte)3;
    /** Packet type id for audio control packets. */
    public static final byte MRF_AUDIO_CONTROL = (byte)4;
    /** Packet type id for audio data packets. */
    public static final byte MRF_AUDIO_DATA = (byte)5;
    /** Packet type id for image data packets. */
    public static final byte MRF_IMAGE_DATA = (byte)6;
    /** Packet type id for text data packets. */
    public static final byte MRF_TEXT_DATA = (byte)7;
    /** Packet type id for show/hide packets. */
    public static final byte MRF_SHOW = (byte)8;
    /** Packet type id for client packets. */
    public static final byte MRF_CLIENT = (byte)9;
    /** Packet type id for image control packets. */
    public static final byte MRF_IMAGE_CONTROL = (byte)10;
    /** Packet type id for group packets. */
    public static final byte MRF_GROUP = (byte)11;
    /** Packet type id for duplicate tile packets. */
    public static final byte MRF_DUPLICATE_TILES = (byte)12;
    /** Packet type id for session name packets. */
    public static final byte MRF_SESSION_NAME = (byte)13;
    /** Packet type id for Index Mark packets. */
    public static final byte MRF_INDEX_MARK = (byte)14;
    /** Packet type id for recording control packets. */
    public static final byte MRF_RECORDING_CONTROL = (byte)15;
    /** Packet type id for condition feed packets. */
    public static final byte MRF_CONDITION_FEED = (byte)16;

    /** Text names for the different packet types. */
    public static final String[] MRF_PACKET_TYPES = new String[]
    {
        "MRF_UNKNOWN", "MRF_HEADER", "MRF_MODULE", "MRF_FEED",
        "MRF_AUDIO_CONTROL", "MRF_AUDIO_DATA", "MRF_IMAGE_DATA",
        "MRF_TEXT_DATA", "MRF_SHOW", "MRF_CLIENT", "MRF_IMAGE_CONTROL",
        "MRF_GROUP", "MRF_DUPLICATE_TILES", "MRF_SESSION_NAME",
        "MRF_INDEX_MARK", "MRF_RECORDING_CONTROL", "MRF_CONDITION_FEED"
    };

    /** Feed type associated with image data. */
    public static final byte IMAGE_FEED = (byte)0;

    /** Feed type associated with audio data. */
    public static final byte AUDIO_FEED = (byte)1;

    /** Feed type associated with text for I/O. */
    public static final byte TEXT_IO_FEED = (byte)2;

    /** Feed type associated with text for output only. */
    public static final byte TEXT_O_FEED = (byte)3;

    /** Feed type associated with participant. */
    public static final byte PARTICIPANT_FEED = (byte)4;

    /** Text names for the different feed types. */
    public static final String[] FEED_NAMES = new String[]
    {
        "Image", "Audio", "Text", "Text Output", "Participant"
    };

    /** The media stream file format's major version. */
    public static final int MRF_VERSION_MAJOR = 1;

    /** The media stream file format's minor version. */
    public static final int MRF_VERSION_MINOR = 1;

    /** The identifier of no packet author. */
    public static final short NO_AUTHOR = -1;

    /** The type of the packet as a byte code. */
    private byte packetType;

    /** The size of all content in the packet. */
    private int packetSize = 0;

    //--MRFPacket---------------------------------------------------------
    /**
     * Constructor: Create a new MRFPacket with the specified type.
     *
     * @param packetType the type of packet that is being created.
     */
    MRFPacket(byte packetType)
    {
        // Subclasses pass their fixed type constant. A code outside the checked range fails here
        // with an unchecked exception instead of when the packet is written.
        if ((packetType >= 0) && (packetType <= MRF_PACKET_TYPES.length)) {
            this.packetType = packetType;
        }
        else {
            throw (new RuntimeException("Packet Type out-of-range: " +
                                        packetType));
        }
    }

    //--getPacketSize-----------------------------------------------------
    /**
     * Get the number of bytes used to represent the content of this packet.
     *
     * @return the number of bytes used to represent the content of this packet.
     */
    public int getPacketSize()
    {
        return (this.packetSize);
    }

    //--getPacketType-----------------------------------------------------
    /**
     * Get the type of this packet.
     *
     * @return the type of this packet.
     */
    public byte getPacketType()
    {
        // The range check is repeated on read because writePacket writes this byte as the frame's
        // type field.
        if ((this.packetType >= 0) &&
            (this.packetType <= MRF_PACKET_TYPES.length)) {
            return this.packetType;
        }
        else {
            throw (new RuntimeException("Packet Type out-of-range: " +
                                        this.packetType));
        }
    }

    //--toByteArray-------------------------------------------------------
    /**
     * This method is the abstract method that transfers the payload of the
     * packet into a byte array. It must be implemented by all sub-classes.
     *
     * @return a byte array containing the contents from this packet.
     *
     * @throws IOException if a problem occurs during the translation process.
     */
    public abstract byte[] toByteArray() throws IOException;

    //--readPacket--------------------------------------------------------
    /**
     * Read the next MRFPacket from the specified stream. If there are no
     * more packets, null will be returned.
     *
     * @param recording the recording file to read the packet from.
     *
     * @return the next packet from the stream or null if no more packets.
     *
     * @throws IOException exceptions during processing.
     */
    public static MRFPacket readPacket(MRFile recording)
        throws IOException
    {
        short len = 0;
        byte type = 0;
        byte[] packetBytes = null;

        // Holding the recording's monitor keeps the length, type and payload of one frame together
        // when several threads read the same file. writePacket locks the same object.
        synchronized (recording) {
            try {
                DataInputStream istr = recording.getInputStream();

                if (istr == null) {
                    return null;
                }

                int read = 0;
                int offset = 0;
                recording.getFileOffset();

                // Frame header: a signed 2-byte payload length, a 1-byte type, then that many
                // payload bytes. The largest payload this accepts is 32,767 bytes.
                len = istr.readShort();

                // A negative length can only come from a damaged file, because writePacket never
                // has a reason to write one.
                if (len < 0) {
                    throw new IOException(
                            "Damaged MRF File - negative packet length.");
                }

                type = istr.readByte();

                packetBytes = new byte[len];

                // Keeps reading until the buffer is full or read returns -1 at end of stream. A
                // zero-length read does not move the offset. A stream that ends early is a damaged
                // file.
                while ((read >= 0) && (offset < packetBytes.length)) {
                    read = istr.read(packetBytes, offset,
                                     packetBytes.length - offset);

                    if (read > 0) {
                        offset += read;
                    }
                }

                if (offset < packetBytes.length) {
                    throw new IOException(
                            "Damaged MRF File - truncated packet.");
                }
            }
            catch (EOFException ex) {
                // Reaching end of file while reading the length or type field means there are no
                // more packets, and this is reported as null instead of an error.
                return null;
            }
            catch (Exception ex) {
                // Any other failure becomes a plain IOException that carries only the original
                // message, not the original exception as its cause.
                throw new IOException(ex.getMessage());
            }

            // Advances by the 3 header bytes plus the payload; for example, a 20-byte payload
            // moves the offset by 23.
            recording.incrementFileOffset(3 + len);
        }

        if (PACKET_DEBUG) {
            try {
                // The type byte can be negative or past the end of the name table. The indexing
                // exception is caught so the raw code can be printed instead.
                System.out.println("MRFPacket.readPacket: " +
                                   recording.getFileOffset() + ", " +
                                   MRF_PACKET_TYPES[type]);
            }
            catch (Exception ex) {
                System.out.println("MRFPacket.readPacket - invalid type: " +
                                   recording.getFileOffset() + ", " +
                                   type);
            }
        }

        MRFPacket result;

        // Each known code builds its own subclass from the payload. Any other code, including 0,
        // becomes MRFUnknown, which keeps the original code and bytes so the packet can be written
        // back unchanged.
        switch (type) {
            case MRF_HEADER:
                result = new MRFHeader(packetBytes);
                break;
            case MRF_MODULE:
                result = new MRFModule(packetBytes);
                break;
            case MRF_FEED:
                result = new MRFFeed(packetBytes);
                break;
            case MRF_AUDIO_CONTROL:
                result = new MRFAudioControl(packetBytes);
                break;
            case MRF_AUDIO_DATA:
                result = new MRFAudioData(packetBytes);
                break;
            case MRF_IMAGE_DATA:
                result = new MRFImageData(packetBytes);
                break;
            case MRF_TEXT_DATA:
                result = new MRFTextData(packetBytes);
                break;
            case MRF_SHOW:
                result = new MRFShow(packetBytes);
                break;
            case MRF_CLIENT:
                result = new MRFClient(packetBytes);
                break;
            case MRF_IMAGE_CONTROL:
                result = new MRFImageControl(packetBytes);
                break;
            case MRF_GROUP:
                result = new MRFGroup(packetBytes);
                break;
            case MRF_DUPLICATE_TILES:
                result = new MRFDuplicateTiles(packetBytes);
                break;
            case MRF_SESSION_NAME:
                result = new MRFSessionName(packetBytes);
                break;
            case MRF_INDEX_MARK:
                result = new MRFIndexMark(packetBytes);
                break;
            case MRF_RECORDING_CONTROL:
                result = new MRFRecordingControl(packetBytes);
                break;
            case MRF_CONDITION_FEED:
                result = new MRFConditionFeed(packetBytes);
                break;
            default:
                result = new MRFUnknown(type, packetBytes);
                break;
        }

        // packetSize is set only for packets read here; packets built in memory report 0.
        result.packetSize = packetBytes.length;

        if (PACKET_DEBUG) {
            System.out.print("MRFPacket.readPacket: " + result.toString());

            if (result instanceof TimedPacket) {
                long time = ((TimedPacket)result).getTime();

                System.out.println(", time: " + time);
            }
            else {
                System.out.println();
            }
        }

        return result;
    }

    //--toString----------------------------------------------------------
    /**
     * Create a text representation of this packet.
     *
     * @return a text representation of this packet.
     */
    @Override
    public abstract String toString();

    //--writePacket-------------------------------------------------------
    /**
     * Write a MRFPacket to an output stream.
     *
     * @param packet    the packet to output to the stream.
     * @param recording the recording file stream to write the packet to.
     *
     * @throws IOException if writing fails or the packet is in an invalid state.
     */
    static void writePacket(MRFPacket packet, MRFile recording)
        throws IOException
    {
        if (PACKET_DEBUG) {
            try {
                System.out.println("MRFPacket.writePacket: " +
                                   recording.getFileOffset() + ", " +
                                   MRF_PACKET_TYPES[packet.getPacketType()]);
            }
            catch (Exception ex) {
                System.out.println("MRFPacket.writePacket - invalid type: " +
                                   recording.getFileOffset() + ", " +
                                   packet.getPacketType());
            }
        }

        synchronized (recording) {
            // Serializing and writing happen under the recording's lock, so frames from different
            // threads never interleave.
            byte[] bytes = packet.toByteArray();
            DataOutputStream ostr = recording.getOutputStream();

            // The payload must stay within 32,767 bytes, the largest length readPacket accepts.
            if (bytes.length > Short.MAX_VALUE) {
                throw new IOException("Packet too large: " + bytes.length + " bytes.");
            }

            // With no output stream, the packet is dropped without error.
            if (ostr != null) {
                ostr.writeShort(bytes.length);
                // For MRFUnknown this returns the stored original code, so unknown packets are
                // written back with their own type.
                ostr.writeByte(packet.getPacketType());
                ostr.write(bytes);
            }
        }
    }

    //--writePacket-------------------------------------------------------
    /**
     * Write this packet to a media recording file.
     *
     * @param recording the recording file to write this packet to.
     *
     * @throws IOException if writing fails or this packet is in an invalid
     *                     state.
     */
    void writePacket(MRFile recording)
        throws IOException
    {
        MRFPacket.writePacket(this, recording);
    }

    //--decodeTime--------------------------------------------------------
    /**
     * Convert a time value represented in milliseconds to a string
     * representation.
     *
     * @param milliseconds the time to convert.
     *
     * @return the new string representation of the specified time value.
     */
    public static String decodeTime(long milliseconds)
    {
        // Example: 3,723,045 ms gives hours 1, minutes 2, seconds 3 and remainder 45, which
        // formats as "1:02:03.045".
        String hours = "" + milliseconds / (3600 * 1000);
        String minutes = "" + ((milliseconds / (60 * 1000)) % 60);

        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }

        String seconds = "" + ((milliseconds / 1000) % 60);

        if (seconds.length() == 1) {
            seconds = "0" + seconds;
        }

        String fraction = "" + (milliseconds % 1000);

        while (fraction.length() < 3) {
            fraction = "0" + fraction;
        }

        // The hours part is left out below one hour; for example, 65,000 ms gives "01:05.000".
        if (hours.equals("0")) {
            return minutes + ":" + seconds + "." + fraction;
        }
        else {
            return hours + ":" + minutes + ":" + seconds + "." + fraction;
        }
    }
}
