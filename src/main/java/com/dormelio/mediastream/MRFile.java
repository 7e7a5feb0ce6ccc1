package com.dormelio.mediastream;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Class to read and write MRF files.
 */
public class MRFile
{
	/**
	 * Magic bytes at the start of every MRF file. getOutputStream writes them first, and
	 * getInputStream rejects a file that does not begin with them.
	 */
	public static final byte[] FOURCC = { 'M', 'R', 'F', ' ' };
	public static final boolean DEBUG = false;
	public static final String SUFFIX = ".mrf";
	public static final String DEFAULT_SESSION_NAME = "Disconnected Session";
	/**
	 * Flush interval, compared against packet times rather than the wall clock, so flushing only
	 * happens as timed packets are written.
	 */
	private static final long FLUSH_TIME = 1 * 1000L;

	/** All the participants in the recording, accessible by client number */
	private HashMap<Short, MRFClient> clientByAddress = new HashMap<Short, MRFClient>();
	/** All the participants in the recording, accessible by client name */
	private HashMap<String, MRFClient> clientByName = new HashMap<String, MRFClient>();
	/** All the streams in the recording, accessible by feed index number */
	private HashMap<Short, MRFFeed> feedByIndex = new HashMap<Short, MRFFeed>();
	/** All the streams in the recording, accessible by name */
	private HashMap<String, MRFFeed> feedByName = new HashMap<String, MRFFeed>();
	/** The offset from the beginning of the file / input stream */
	private long fileOffset = 0L;
	/** For output, indicates whether this is the first packet being written */
	private boolean firstWrite = true;
	/** The size forced at the time of writing the MRF file */
	private Dimension forcedOutputSize = new Dimension(0, 0);
	/** All the groups in the recording, accessible by group number */
	private HashMap<Short, MRFGroup> groupById = new HashMap<Short, MRFGroup>();
	/** All the groups in the recording, accessible by group name */
	private HashMap<String, MRFGroup> groupByName = new HashMap<String, MRFGroup>();
	/** The header of the MRF file */
	private MRFHeader header = new MRFHeader(DEFAULT_SESSION_NAME, System.currentTimeMillis(), 0, 0);
	/** The time that the last packet was read */
	private long lastPacketTime = 0L;
	/** The last time that the output stream was flushed */
	private long lastFlushTime = 0L;
	/** The file being read */
	private File mediaFile;
	/** The stream that input is being read from */
	private DataInputStream mediaInputStream = null;
	/** The length of the file being read in bytes */
	private long mediaFileLength = 0L;
	/** The stream that output is being written to */
	private DataOutputStream mediaOutputStream = null;
	/** All the modules in the recording, accessible by module index */
	private HashMap<Short, MRFModule> moduleByIndex = new HashMap<Short, MRFModule>();
	/** All the modules in the recording, accessible by module name */
	private HashMap<String, MRFModule> moduleByName = new HashMap<String, MRFModule>();
	/** The list of packet listeners to receive packets */
	private ArrayList<PacketListener> packetListeners = new ArrayList<PacketListener>();

	/**
	 * Create the MRFile from the specified file.
	 */
	public MRFile(File mediaFile)
	{
		setMediaFile(mediaFile);
	}

	/**
	 * Create the MRFile to read from the specified stream.
	 * @throws IOException If the data cannot be copied to a temporary file to
	 * be buffered.
	 */
	public MRFile(InputStream is) throws IOException
	{
		// Buffer the stream to a temp file
		byte[] buf = new byte[32768];
		// A stream cannot be reread or measured, so it is copied to a file and then handled like
		// any other MRF file.
		mediaFile = File.createTempFile("Buffered.", SUFFIX);
		mediaFile.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(mediaFile);
		try
		{
			// read starts at 0 so the first pass writes nothing. The loop ends when the stream
			// returns -1, and zero-length reads are skipped.
			for (int read = 0; read >= 0; read = is.read(buf))
			{
				if (read > 0)
				{
					fos.write(buf, 0, read);
				}
			}
		}
		finally
		{
			// Closed before setMediaFile so the recorded length covers every copied byte.
			fos.close();
		}
		setMediaFile(mediaFile);
	}

	/**
	 * Create the MRFile from the specified file name.
	 */
	public MRFile(String mediaFile)
	{
		// The suffix check ignores case, so "talk.MRF" is kept as given while "talk" becomes
		// "talk.mrf".
		if (!mediaFile.toLowerCase(Locale.ENGLISH).endsWith(SUFFIX))
		{
			setMediaFile(new File(mediaFile + SUFFIX));
		}
		else
		{
			setMediaFile(new File(mediaFile));
		}
	}

	/**
	 * Create the MRFile for writing for the specified file.
	 */
	public MRFile(File mediaFile, String sessionName, long date, int width, int height)
	{
		// Records the existing file's length first, then replaces the default header with one
		// built from the given values.
		this(mediaFile);

		forcedOutputSize.setSize(width, height);

		header = new MRFHeader(sessionName, date, width, height);
	}

	/**
	 * Add a packet listener.
	 */
	public void addPacketListener(PacketListener l)
	{
		synchronized (packetListeners)
		{
			// Duplicates are ignored, so a listener receives each packet once.
			if (!packetListeners.contains(l))
			{
				packetListeners.add(l);
			}
		}
	}

	/**
	 * @see java.util.HashMap#values()
	 */
	public Iterator<MRFClient> clientIterator()
	{
		return clientByName.values().iterator();
	}

	/**
	 * Close the MRFile and clear all the items in the MRFile from memory.
	 * @throws IOException If the output stream cannot write out what it holds.
	 */
	public void close() throws IOException
	{
		IOException failure = null;
		// close the streams
		if (mediaInputStream != null)
		{
			// Both stream fields are nulled, and an output close error is thrown once all is
			// cleared. A later getOutputStream reopens and truncates the file, and the next
			// writePacket writes the header first again.
			try
			{
				mediaInputStream.close();
			}
			catch (IOException ex) {}
			mediaInputStream = null;
		}
		if (mediaOutputStream != null)
		{
			try
			{
				mediaOutputStream.close();
			}
			catch (IOException ex)
			{
				failure = ex;
			}
			mediaOutputStream = null;
		}

		// get rid of the parsed items
		feedByIndex.clear();
		// Only feeds and modules are cleared. Clients, groups and the header are kept.
		feedByName.clear();
		moduleByIndex.clear();
		moduleByName.clear();

		// reset the flag indicating that this is the first packet being written
		firstWrite = true;
		if (failure != null)
		{
			throw failure;
		}
	}

	/**
	 * @see java.util.HashMap#values()
	 */
	public Iterator feedIterator()
	{
		return feedByName.values().iterator();
	}

	/**
	 * Fire each of the packet listeners with the specified packet.
	 */
	public void firePacketListeners(MRFPacket packet)
	{
		synchronized (packetListeners)
		{
			// Listeners run while holding the list lock, so add or remove calls from other threads
			// wait until delivery ends. A listener's exception is printed and does not stop the
			// others or the read loop.
			for (int i = 0; i < packetListeners.size(); i++)
			{
				try
				{
					packetListeners.get(i).onMRFPacket(packet);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Get the specified MRFClient.
	 */
	public MRFClient getClientByAddress(short clientAddress)
	{
		return clientByAddress.get(new Short(clientAddress));
	}

	/**
	 * Get the specified MRFClient.
	 */
	public MRFClient getClientByAddress(String clientName)
	{
		// Despite the method name, this looks up by client name.
		return clientByName.get(clientName);
	}

	/**
	 * Get the specified MRFFeed.
	 */
	public MRFFeed getFeedByIndex(short feedIndex)
	{
		return feedByIndex.get(new Short(feedIndex));
	}

	/**
	 * Get the specified MRFFeed.
	 */
	public MRFFeed getFeedByName(String feedName)
	{
		return feedByName.get(feedName);
	}

	/**
	 * Return the current file position.
	 */
	public long getFileOffset()
	{
		return fileOffset;
	}

	/**
	 * Get the specified MRFGroup.
	 */
	public MRFGroup getGroupByAddress(short groupAddress)
	{
		return groupById.get(new Short(groupAddress));
	}

	/**
	 * Get the specified MRFGroup.
	 */
	public MRFGroup getGroupByAddress(String groupName)
	{
		// Despite the method name, this looks up by group name.
		return groupByName.get(groupName);
	}

	/**
	 * Get the MRFHeader representing the header for the MRF file.
	 */
	public MRFHeader getHeader()
	{
		return header;
	}

	/**
	 * Get the forced output size.
	 */
	public Dimension getForcedSize()
	{
		return forcedOutputSize;
	}

	/**
	 * Get the input stream to read the media data from.
	 */
	public DataInputStream getInputStream() throws FileNotFoundException
	{
		synchronized (this)
		{
			// The stream is opened once, on first use. Later calls return the same stream without
			// checking the magic bytes again.
			if (mediaInputStream == null && mediaFile != null)
			{
				mediaInputStream = new DataInputStream(
					new BufferedInputStream(new FileInputStream(mediaFile)));
				try
				{
					byte[] fourCC = new byte[4];
					// A short read leaves trailing zero bytes, which fail the magic check below.
					mediaInputStream.read(fourCC);
					// Offsets count from the start of the file, so they begin after the 4 magic
					// bytes.
					fileOffset = 4L;
					if (fourCC[0] == FOURCC[0]
						&& fourCC[1] == FOURCC[1]
						&& fourCC[2] == FOURCC[2]
						&& fourCC[3] == FOURCC[3])
					{
						return mediaInputStream;
					}
				}
				catch (IOException ex)
				{
				}
				// Read errors and a wrong magic are both reported as a missing file, and the
				// stream is closed, so the next call checks the file again.
				try
				{
					mediaInputStream.close();
				}
				catch (IOException ex) {}
				mediaInputStream = null;
				throw new FileNotFoundException(mediaFile.getPath()
					+ " is not an MRF file.");
			}
			else if (mediaOutputStream != null)
			{
				throw new RuntimeException("Read on write-only MRF file.");
			}
		}
		return mediaInputStream;
	}

	/**
	 * Get the time of the last packet that was read that specified a master
	 * packet time.
	 */
	public long getLastPacketTime()
	{
		return lastPacketTime;
	}

	/**
	 * Get the length of the file being read in bytes.
	 */
	public long getMediaFileLength()
	{
		return mediaFileLength;
	}

	/**
	 * Get the specified MRFModule.
	 */
	public MRFModule getModuleByIndex(short moduleIndex)
	{
		return moduleByIndex.get(new Short(moduleIndex));
	}

	/**
	 * Get the specified MRFModule.
	 */
	public MRFModule getModuleByName(String moduleName)
	{
		return moduleByName.get(moduleName);
	}

	/**
	 * Get the output stream to write the MRF file contents to.
	 */
	public DataOutputStream getOutputStream() throws FileNotFoundException
	{
		synchronized (this)
		{
			if (mediaOutputStream == null && mediaFile != null)
			{
				// Check to see if the local file is already a directory
				if (mediaFile.isDirectory())
				{
					// If the path is a directory, a delete is tried here; only an empty directory
					// can be removed.
					mediaFile.delete();
				}
				// Check to see if the directory of the local file has been created
				File parent = mediaFile.getParentFile();
				if (parent != null)
				{
					parent.mkdirs();
				}

				// FileOutputStream truncates any existing file, so output always starts a fresh
				// recording.
				mediaOutputStream = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(mediaFile)));
				try
				{
					mediaOutputStream.write(FOURCC);
				}
				catch (IOException ex)
				{
					throw new FileNotFoundException(mediaFile.getPath() + ex.getMessage());
				}
			}
			else if (mediaInputStream != null)
			{
				throw new RuntimeException("Write to read-only MRF file.");
			}
		}
		return mediaOutputStream;
	}

	/**
	 * Read the next packet from the stream.
	 */
	public MRFPacket getPacket() throws IOException
	{
		MRFPacket packet;

		synchronized (this)
		{
			// A null result marks the end of the data; processFile stops there.
			packet = MRFPacket.readPacket(this);

			// update the last time
			if (packet instanceof TimedPacket)
			{
				long time = ((TimedPacket) packet).getTime();
				// Negative times are clamped to 0 in both the packet and lastPacketTime.
				if (time < 0L)
				{
					lastPacketTime = 0L;
					((TimedPacket) packet).setTime(lastPacketTime);
				}
				else
				{
					lastPacketTime = time;
				}
			}

			// Remember certain packet types
			if (packet instanceof MRFHeader)
			{
				header = (MRFHeader) packet;
			}
			else if (packet instanceof MRFModule)
			{
				receiveModule((MRFModule) packet);
			}
			else if (packet instanceof MRFFeed)
			{
				receiveFeed((MRFFeed) packet);
			}
			else if (packet instanceof MRFShow)
			{
				receiveShow((MRFShow) packet);
			}
			else if (packet instanceof MRFClient)
			{
				receiveClient((MRFClient) packet);
			}
			else if (packet instanceof MRFGroup)
			{
				receiveGroup((MRFGroup) packet);
			}
			else if (packet instanceof MRFSessionName)
			{
				MRFSessionName pkt = (MRFSessionName) packet;

				// The header starts non-null, but setHeader can set it to null.
				if (header == null)
				{
					header = new MRFHeader(pkt.getSessionName(),
						pkt.getTime(), forcedOutputSize.width, forcedOutputSize.height);
				}
				else
				{
					header.setRecordingName(pkt.getSessionName());
					header.setTime(pkt.getTime());
				}
			}
		}

		return packet;
	}

	/**
	 * Get the path of the MRF file.
	 */
	public String getPath()
	{
		return mediaFile.getPath();
	}

	/**
	 * Get the iterator for the collection of groups.
	 */
	public Iterator groupIterator()
	{
		return groupByName.values().iterator();
	}

	/**
	 * Update the offset.
	 */
	public void incrementFileOffset(int bytesRead)
	{
		fileOffset += bytesRead;
	}

	/**
	 * Get whether the media file is closed.
	 */
	public boolean isClosed()
	{
		return mediaInputStream == null && mediaOutputStream == null;
	}

	/**
	 * Get whether this MRFile may be read from.
	 */
	public boolean isReadable()
	{
		// Before either stream is opened, both isReadable and isWriteable return true.
		return mediaOutputStream == null;
	}

	/**
	 * Get whether this MRFile may be written to.
	 */
	public boolean isWriteable()
	{
		return mediaInputStream == null;
	}

	/**
	 * @see java.util.HashMap#values()
	 */
	public Iterator moduleIterator()
	{
		return moduleByName.values().iterator();
	}

	/**
	 * Store a MRFClient.
	 */
	public void receiveClient(MRFClient client)
	{
		Short clientAddress = new Short(client.getClientAddress());
		// The first client seen for an address is the one stored. Later packets update only its
		// online state and time, and clientByName keeps the first name.
		if (!clientByAddress.containsKey(clientAddress))
		{
			clientByAddress.put(clientAddress, client);
			clientByName.put(client.getClientName(), client);
		}
		else
		{
			// Update the known client
			MRFClient c = clientByAddress.get(clientAddress);
			c.setOnline(client.isOnline());
			c.setTime(client.getTime());
		}
	}

	/**
	 * Store a MRFGroup.
	 */
	public void receiveGroup(MRFGroup group)
	{
		Short groupId = new Short(group.getGroupId());
		// The first group seen for an id is the one stored and later packets rewrite its fields.
		// groupByName stays keyed by the name the group had when first stored.
		if (!groupById.containsKey(groupId))
		{
			groupById.put(groupId, group);
			groupByName.put(group.getGroupName(), group);
		}
		else
		{
			// Update the known group
			MRFGroup g = groupById.get(groupId);
			g.setGroupId(group.getGroupId());
			g.setGroupName(group.getGroupName());
			g.setPrevGroupId(group.getPrevGroupId());
			g.setPrevGroupName(group.getPrevGroupName());
			g.setTime(group.getTime());
		}
	}

	/**
	 * Process the entire MRF file to ingest all data.
	 */
	public void processFile() throws IOException
	{
		MRFPacket packet;
		do
		{
			packet = processPacket();
		}
		while (packet != null);
	}

	/**
	 * Read the next packet in the MRF file and fire the packet listeners.
	 */
	public MRFPacket processPacket() throws IOException
	{
		MRFPacket packet = getPacket();
		if (packet != null)
		{
			firePacketListeners(packet);
		}
		return packet;
	}

	/**
	 * Handle a MRFFeed packet.
	 */
	private void receiveFeed(MRFFeed packet)
	{
		String feedName = packet.getFeedName();
		// The first feed seen with a name wins. A later feed reusing an index under a new name
		// replaces the index entry only.
		if (!feedByName.containsKey(feedName))
		{
			feedByName.put(feedName, packet);
			feedByIndex.put(new Short(packet.getFeedIdx()), packet);
		}
	}

	/**
	 * Handle a MRFModule packet.
	 */
	private void receiveModule(MRFModule packet)
	{
		String moduleName = packet.getModuleName();
		// The first module seen with a name wins. A later module reusing an index under a new name
		// replaces the index entry only.
		if (!moduleByName.containsKey(moduleName))
		{
			moduleByName.put(moduleName, packet);
			moduleByIndex.put(new Short(packet.getModuleIdx()), packet);
		}
	}

	/**
	 * Handle a MRFShow packet.
	 */
	private void receiveShow(MRFShow packet)
	{
		// Get the index
		Short feedIdx = new Short(packet.getFeedIdx());
		// Set the feed accordingly
		MRFFeed feed = feedByIndex.get(feedIdx);
		// Expects a feed with this index to have been received earlier.
		feed.setVisible(packet.isVisible());
	}

	/**
	 * Remove a packet listener.
	 */
	public void removePacketListener(PacketListener l)
	{
		synchronized (packetListeners)
		{
			packetListeners.remove(l);
		}
	}

	/**
	 * Reset the file offset to the beginning of the file.
	 */
	public void resetOffset()
	{
		fileOffset = 0L;
	}

	/**
	 * Set the header for the MRF file.
	 */
	public void setHeader(MRFHeader header)
	{
		this.header = header;
	}

	/**
	 * Initialize the MRFile.
	 */
	private void setMediaFile(File mediaFile)
	{
		this.mediaFile = mediaFile;
		mediaFileLength = mediaFile.length();
	}

	/**
	 * String representation is based on contents.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("MRFile: ");
		if (mediaFile != null)
		{
			buf.append(mediaFile.getPath());
		}
		buf.append("\n  ");
		buf.append(header.toString());

		buf.append("\n  in: " + (mediaInputStream != null) + ", out: " + (mediaOutputStream != null) + "\n");

		buf.append("\n  Modules (" + moduleByName.size() + "):\n");
		Iterator iter = moduleByName.keySet().iterator();
		while (iter.hasNext())
		{
			buf.append("  " + iter.next() + "\n");
		}

		buf.append("\n  Feeds (" + feedByName.size() + "):\n");
		iter = feedByName.keySet().iterator();
		while (iter.hasNext())
		{
			buf.append("  " + iter.next() + "\n");
		}

		return buf.toString();
	}

	/**
	 * Write the packet, passing to the MRFPacket to write itself.
	 */
	public void writePacket(MRFPacket packet) throws IOException
	{
		// Save the feed and module
		if (packet instanceof MRFFeed)
		{
			receiveFeed((MRFFeed) packet);
		}
		else if (packet instanceof MRFModule)
		{
			receiveModule((MRFModule) packet);
		}

		// Make sure that the header has been written first, unless this packet is the header
		if (firstWrite)
		{
			// Cleared before the recursive call so the header write does not recurse again.
			firstWrite = false;
			if (!(packet instanceof MRFHeader))
			{
				writePacket(header);
			}
		}
		if (packet instanceof MRFHeader)
		{
			header = (MRFHeader) packet;
		}

		packet.writePacket(this);

		// Periodically flush the output stream
		if (packet instanceof TimedPacket)
		{
			long time = ((TimedPacket) packet).getTime();
			// Example: with lastFlushTime 0, a packet at 500 does not flush, one at 1200 does, and
			// the next flush needs a time above 2200.
			if (time > lastFlushTime + FLUSH_TIME)
			{
				mediaOutputStream.flush();
				lastFlushTime = time;
			}
		}
	}
}
