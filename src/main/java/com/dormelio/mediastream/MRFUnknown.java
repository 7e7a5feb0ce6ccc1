package com.dormelio.mediastream;

import java.io.IOException;

/**
 * An unrecognized packet.
 */
public class MRFUnknown extends MRFPacket
{
    /** The numeric type of the packet indicating any custom packet types. */
    private byte packetType;

    /** The raw payload of the packet. */
    private byte[] payload;

    //--MRFUnknown--------------------------------------------------------
    /**
     * Create a MRFUnknown packet for a packet that was not understood.
     *
     * @param type           the type field read for the packet.
     * @param packetData     the payload for the packet.
     *
     * @throws IOException exceptions during processing.
     */
    public MRFUnknown(byte type, byte[] packetData)
        throws IOException
    {
        // The base class is given MRF_UNKNOWN so its range check passes. The code actually read is
        // kept in this class's own field.
        super(MRFPacket.MRF_UNKNOWN);

        this.payload = packetData;
        this.packetType = type;
    }

    //--getPacketType-----------------------------------------------------
    /**
     * Get the unknown packet's custom type field.
     *
     * @return the unknown packet's custom type field.
     */
    @Override
    public byte getPacketType()
    {
        // This override skips the base range check and returns the stored code, so writePacket
        // writes the original type back.
        return this.packetType;
    }

    //--getPayload--------------------------------------------------------
    /**
     * Return the payload for unknown packet.
     *
     * @return the payload for the packet.
     */
    public byte[] getPayload()
    {
        return this.payload;
    }

    //--setPacketType-----------------------------------------------------
    /**
     * Set the custom type field of the packet.
     *
     * @param packetType the custom type field of the packet.
     */
    public void setPacketType(byte packetType)
    {
        this.packetType = packetType;
    }

    //--setPayload--------------------------------------------------------
    /**
     * Set the content of the packet.
     *
     * @param payload the content of the packet.
     */
    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    //--toByteArray-------------------------------------------------------
    /**
     * Transfer the contents of this packet into a byte array.
     *
     * @return a byte array containing the information from this packet.
     */
    @Override
    public byte[] toByteArray()
    {
        // The payload is returned without copying, so writing this packet reproduces the bytes
        // that were read.
        return (this.payload);
    }

    //--toString----------------------------------------------------------
    /**
     * Create a string representation of this packet.
     *
     * @return a string representation of this packet.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("MRFUnknown: type: " + this.packetType);

        // A type name is added only for codes that have an entry in the table.
        if ((this.packetType >= 0) &&
            (this.packetType < MRFPacket.MRF_PACKET_TYPES.length)) {
            buf.append(" (" + MRFPacket.MRF_PACKET_TYPES[this.packetType] +
                       ")");
        }

        buf.append("\n");

        // Hex dump with 16 bytes per line, each line starting with a 4-digit hex offset (for
        // example, 32 prints as "0020") and an extra gap after the eighth byte.
        for (int index = 0; index < this.payload.length; index += 16) {
            String digits = Integer.toHexString(index);

            for (int i = 4; i > digits.length(); i--) {
                buf.append("0");
            }

            buf.append(digits);

            for (int i = 0;
                 (i < 16) && (i + index < this.payload.length);
                 i++) {
                // Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and not
                // "ffffffff".
                digits = Integer.toHexString(this.payload[i + index] & 0xFF);

                if (digits.length() == 1) {
                    buf.append(" 0");
                }
                else {
                    buf.append(" ");
                }

                buf.append(digits);

                if (i == 7) {
                    buf.append("  ");
                }
            }

            buf.append("\n");
        }

        return buf.toString();
    }
}
