package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A packet that names a module in a media recording file and assigns it an
 * index.
 */
public class MRFModule extends MRFPacket
{

    /**
     * The name of the module that is responsible for generating these feeds.
     */
    private String moduleName;

    /** The index of the module. */
    private short moduleIdx;

    /** The next index to assign to a newly created module packet. */
    private static short MODULE_SEQUENCE = 0;

    //--MRFModule---------------------------------------------------------
    /**
     * Constructor: Create a new MRFModule packet.
     *
     * @param moduleName    the name of the module that produced the content of
     *                      this packet.
     */
    public MRFModule(String moduleName)
    {
        super(MRFPacket.MRF_MODULE);
        this.moduleName = moduleName;
        // Each new module takes the next value of a class-wide counter: 0, then 1, and so on. As a
        // short, the counter wraps from 32,767 to -32,768.
        this.moduleIdx = MODULE_SEQUENCE++;
    }

    //--MRFModule---------------------------------------------------------
    /**
     * Constructor: Create a MRFModule with the contents of the specified
     * packet data.
     *
     * @param packetData the byte array containing the MRFModule content.
     *
     * @throws IOException exceptions during processing.
     */
    public MRFModule(byte[] packetData)
        throws IOException
    {
        super(MRFPacket.MRF_MODULE);

        ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
        DataInputStream istr = new DataInputStream(bistr);

        // Reading an index from a file leaves MODULE_SEQUENCE unchanged, so indices handed out
        // later are not aware of the ones read.
        this.moduleIdx = istr.readShort();
        this.moduleName = istr.readUTF();
    }

    //--getModuleIdx------------------------------------------------------
    /**
     * Get the module index for this packet.
     *
     * @return the module index for this packet.
     */
    public short getModuleIdx()
    {
        return this.moduleIdx;
    }

    //--getModuleName-----------------------------------------------------
    /**
     * Get the name of the module that created the corresponding feed for the
     * packet.
     *
     * @return the name of the module that created the corresponding feed for
     *         the packet.
     */
    public String getModuleName()
    {
        return this.moduleName;
    }

    /**
     * Restarts numbering at 0 for modules created after this call; packets that already exist keep
     * their indices.
     */
    public static void reset()
    {
        MODULE_SEQUENCE = 0;
    }

    //--setModuleIdx------------------------------------------------------
    /**
     * Set the index of the module in the packet.
     *
     * @param moduleIdx the index of the module in the packet.
     */
    public void setModuleIdx(short moduleIdx)
    {
        this.moduleIdx = moduleIdx;
    }

    //--setModuleName-----------------------------------------------------
    /**
     * Set the name of the module in the packet.
     *
     * @param moduleName the name of the module in the packet.
     */
    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    //--toByteArray-------------------------------------------------------
    /**
     * Transfer the contents of this packet into a byte array.
     *
     * @return a byte array containing the information from this packet.
     *
     * @throws IOException exceptions during processing.
     */
    @Override
    public byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream bostr = new ByteArrayOutputStream();
        DataOutputStream ostr = new DataOutputStream(bostr);

        // Layout: a 2-byte index, then the name as modified UTF-8. A null name makes writeUTF
        // throw.
        ostr.writeShort(this.moduleIdx);
        ostr.writeUTF(this.moduleName);

        return bostr.toByteArray();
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
        return "MRFModule: " + this.moduleName + ", idx: " + this.moduleIdx;
    }
}
