/*
 * Checks MRFile's write and read paths. A helper writes packets into a new temporary recording
 * whose header is fixed at 320x240. Another helper reads a recording back through a
 * PacketListener, keeping every packet in the order it arrives, and a third compares written and
 * read lists by type and bytes. The tests cover the three ways of opening a recording, the lookups
 * that reading fills, byte-exact copies of unknown packets, refusal of damaged files and oversized
 * payloads, and a few MRFPacket helpers.
 */
package com.dormelio.mediastream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MRFileTest
{
	private static final long DATE = 1000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The file is made in the temporary folder, and the recording is closed before the File is
	 * returned, so every caller reads a finished file.
	 */
	private File write(String name, List<MRFPacket> packets) throws IOException
	{
		File file = folder.newFile(name);
		MRFile recording = new MRFile(file, "Talk", DATE, 320, 240);
		for (MRFPacket packet : packets)
		{
			recording.writePacket(packet);
		}
		recording.close();
		return file;
	}

	/**
	 * The list is final so the anonymous listener can add to it; since processFile hands over the
	 * header too, index 0 holds the header and the written packets follow.
	 */
	private static List<MRFPacket> read(MRFile recording) throws IOException
	{
		final List<MRFPacket> packets = new ArrayList<MRFPacket>();
		recording.addPacketListener(new PacketListener()
			{
				public void onMRFPacket(MRFPacket packet)
				{
					packets.add(packet);
				}
			});
		recording.processFile();
		return packets;
	}

	/**
	 * Read packets are new objects, so they are matched by type and serialised bytes rather than
	 * by identity.
	 */
	private static void assertPackets(List<MRFPacket> written, List<MRFPacket> read) throws IOException
	{
		assertEquals(written.size() + 1, read.size());
		// The header stands once, first; the session name packet renames it as it is read.
		MRFHeader header = (MRFHeader) read.get(0);
		assertEquals(320, header.getWidth());
		assertEquals(240, header.getHeight());
		// Written packet i is paired with read packet i + 1, stepping over the header at index 0.
		for (int i = 0; i < written.size(); i++)
		{
			MRFPacket packet = read.get(i + 1);
			assertEquals(written.get(i).getPacketType(), packet.getPacketType());
			assertArrayEquals(written.get(i).toByteArray(), packet.toByteArray());
		}
	}

	@Test
	public void everyPacketTypeIsReadBackInOrderFromAFileANameAndAStream() throws IOException
	{
		MRFModule module = new MRFModule("Whiteboard module");
		List<MRFPacket> written = Arrays.asList(
			module,
			new MRFFeed("Whiteboard#wb1", (short) 3, module.getModuleIdx(), MRFPacket.IMAGE_FEED),
			new MRFAudioControl((short) 3, true, (short) 7, 100L),
			new MRFAudioData((short) 3, new byte[] { 1, 2, 3 }, (short) 7, 110L),
			new MRFImageData((short) 3, (short) 0x0203, new byte[] { 4, 5, 6, 7 }, 120L),
			new MRFTextData((short) 3, (short) 7, 130L, "hello"),
			new MRFShow((short) 3, false, 140L),
			new MRFClient("alice", (short) 7, "Alice", (short) 1, true, 150L),
			new MRFImageControl((short) 3, (short) 320, (short) 240, MRFImageControl.IMAGE_CONTROL_RESIZE, 160L),
			new MRFGroup("crew", (short) 1, "team", (short) 1, MRFGroup.RENAME, 170L),
			new MRFDuplicateTiles((short) 3, new short[] { 7, 3, 9 }, 180L),
			new MRFSessionName(190L, "Renamed"),
			new MRFIndexMark("Whiteboard module", "slide", "page 2", 200L),
			new MRFRecordingControl(true, 210L),
			new MRFConditionFeed((short) 3, new byte[] { 9, 8 }),
			new MRFUnknown((byte) 42, new byte[] { 1, 2, 3, 4 }));
		// One packet of every class, including an unknown type 42, so each reader and writer is
		// exercised once.
		File file = write("talk.mrf", written);

		assertPackets(written, read(new MRFile(file)));
		String path = file.getPath();
		// The path is given with MRFile.SUFFIX cut off, so this read passes only if that
		// constructor finds the file from the bare name.
		assertPackets(written, read(new MRFile(path.substring(0, path.length() - MRFile.SUFFIX.length()))));
		InputStream stream = new FileInputStream(file);
		// Closing in finally frees the file handle even when an assertion fails.
		try
		{
			assertPackets(written, read(new MRFile(stream)));
		}
		finally
		{
			stream.close();
		}
	}

	@Test
	public void readingFillsTheLookups() throws IOException
	{
		MRFModule module = new MRFModule("Slides");
		MRFClient alice = new MRFClient("alice", (short) 7, "Alice", (short) 1, true, 10L);
		// Two clients share address 7, and the group is created and then renamed, so the lookups
		// show what later packets do to earlier entries.
		File file = write("lookups.mrf", Arrays.<MRFPacket> asList(
			module,
			new MRFFeed("Video", (short) 1, module.getModuleIdx(), MRFPacket.IMAGE_FEED),
			new MRFFeed("Chat", (short) 2, module.getModuleIdx(), MRFPacket.TEXT_IO_FEED),
			alice,
			new MRFClient("alice2", (short) 7, "Alice", (short) 1, false, 20L),
			new MRFGroup("team", (short) 1, null, (short) 0, MRFGroup.CREATE, 30L),
			new MRFGroup("crew", (short) 1, "team", (short) 1, MRFGroup.RENAME, 40L),
			new MRFShow((short) 1, false, 50L),
			new MRFSessionName(60L, "Renamed talk")));

		MRFile recording = new MRFile(file);
		recording.processFile();

		assertEquals("Slides", recording.getModuleByIndex(module.getModuleIdx()).getModuleName());
		assertEquals(module.getModuleIdx(), recording.getModuleByName("Slides").getModuleIdx());
		assertEquals("Video", recording.getFeedByIndex((short) 1).getFeedName());
		assertEquals(2, recording.getFeedByName("Chat").getFeedIdx());

		// The address lookup yields the later, offline client stamped 20, and lookup by the first
		// client's name returns the same object.
		MRFClient client = recording.getClientByAddress((short) 7);
		assertFalse(client.isOnline());
		assertEquals(20L, client.getTime());
		assertSame(client, recording.getClientByAddress("alice"));

		// The rename updates group 1: it takes the new name and keeps the old one as its previous
		// name, and lookup by the old name still finds it.
		MRFGroup group = recording.getGroupByAddress((short) 1);
		assertEquals("crew", group.getGroupName());
		assertEquals("team", group.getPrevGroupName());
		assertSame(group, recording.getGroupByAddress("team"));

		// The show packet with false hides only feed 1; feed 2 had none and stays visible.
		assertFalse(recording.getFeedByIndex((short) 1).isVisible());
		assertTrue(recording.getFeedByName("Chat").isVisible());

		assertEquals("Renamed talk", recording.getHeader().getRecordingName());
		assertEquals(60L, recording.getHeader().getTime());
	}

	@Test
	public void anUnknownPacketIsWrittenBackByteForByte() throws IOException
	{
		File original = write("unknown.mrf", Arrays.<MRFPacket> asList(
			new MRFUnknown((byte) 99, new byte[] { 5, 0, -1, 42 })));
		List<MRFPacket> packets = read(new MRFile(original));
		assertEquals(99, packets.get(1).getPacketType());

		// subList(1, ...) leaves out the read header, because write adds its own with the same
		// values, so equal files mean type, payload and length came through unchanged.
		File copy = write("copy.mrf", packets.subList(1, packets.size()));
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void damagedFilesAreRefused() throws IOException
	{
		File wrongMagic = folder.newFile("wrong.mrf");
		Files.write(wrongMagic.toPath(), new byte[] { 'R', 'I', 'F', 'F', 0, 0, 1 });
		try
		{
			new MRFile(wrongMagic).processFile();
			fail("wrong magic accepted");
		}
		catch (IOException expected)
		{
			assertTrue(expected.getMessage().contains("is not an MRF file"));
		}

		File negative = folder.newFile("negative.mrf");
		// A correct FOURCC followed by a length of -2 and a text data type byte, so only the
		// length is wrong.
		DataOutputStream ostr = new DataOutputStream(new FileOutputStream(negative));
		ostr.write(MRFile.FOURCC);
		ostr.writeShort(-2);
		ostr.writeByte(MRFPacket.MRF_TEXT_DATA);
		ostr.close();
		try
		{
			new MRFile(negative).processFile();
			fail("negative packet length accepted");
		}
		catch (IOException expected)
		{
			assertTrue(expected.getMessage().contains("negative packet length"));
		}
	}

	@Test
	public void aHeaderWrittenFirstStandsOnce() throws IOException
	{
		// A header written as the first packet stands in for the one MRFile made, so two packets
		// are read and the width is 640, not 320.
		List<MRFPacket> packets = read(new MRFile(write("header.mrf", Arrays.<MRFPacket> asList(
			new MRFHeader("Own", DATE, 640, 480), new MRFModule("Slides")))));
		assertEquals(2, packets.size());
		assertEquals(640, ((MRFHeader) packets.get(0)).getWidth());
	}

	@Test
	public void aPayloadPastTheLengthFieldIsRefused() throws IOException
	{
		MRFile recording = new MRFile(folder.newFile("large.mrf"), "Talk", DATE, 320, 240);
		try
		{
			// 40000 exceeds 32767, the largest value of a signed short such as the length written
			// in the negative-length test.
			recording.writePacket(new MRFImageData((short) 3, (short) 0, new byte[ 40000 ], 10L));
			fail("a payload of 40000 bytes written");
		}
		catch (IOException expected)
		{
		}
		recording.close();
	}

	@Test
	public void feedTypesAndTimesAreNamedRight()
	{
		assertEquals("Participant", MRFPacket.FEED_NAMES[MRFPacket.PARTICIPANT_FEED]);
		assertFalse("Participant".equals(MRFPacket.FEED_NAMES[MRFPacket.TEXT_O_FEED]));
		// 65005 ms is 1 min 5 s 5 ms, written as 01:05.005; 3723045 ms is 1 h 2 min 3 s 45 ms,
		// which adds an hours field.
		assertEquals("01:05.005", MRFPacket.decodeTime(65005L));
		assertEquals("1:02:03.045", MRFPacket.decodeTime(3723045L));
	}

	@Test
	public void duplicateTilesRoundTripWithAndWithoutDuplicates() throws IOException
	{
		// Each packet goes through toByteArray and back; the first short is the master tile and
		// the rest its duplicates, so a single-element array leaves no duplicates.
		MRFDuplicateTiles tiles = new MRFDuplicateTiles(
			new MRFDuplicateTiles((short) 2, new short[] { 7, 3, 9 }, 500L).toByteArray());
		assertEquals(7, tiles.getMasterTile());
		assertArrayEquals(new short[] { 3, 9 }, tiles.getDuplicateTiles());
		assertEquals(2, tiles.getFeedIdx());
		assertEquals(500L, tiles.getTime());

		MRFDuplicateTiles master = new MRFDuplicateTiles(
			new MRFDuplicateTiles((short) 2, new short[] { 7 }, 600L).toByteArray());
		assertEquals(7, master.getMasterTile());
		assertEquals(0, master.getDuplicateTiles().length);
		assertEquals(600L, master.getTime());
	}
}
