/*
 * Drives the TestImage viewer and its DisplayPanel. solidTile builds a compressed single-colour
 * tile, find searches a component tree depth first for the first instance of a class, and shown
 * paints the panel into a 320x240 image so its pixels can be read. One test goes through the
 * browse button and file chooser and times when a tile appears, and the other hands decoded tiles
 * straight to a panel and checks where they land.
 */
package com.dormelio.mediastream;

import static org.junit.Assert.assertEquals;

import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestImageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] solidTile(int rgb)
	{
		int[] pixels = new int[ImageUtilities.TILE_WIDTH * ImageUtilities.TILE_HEIGHT];
		Arrays.fill(pixels, rgb);
		return ImageUtilities.compressTileData(pixels).getCompressedTile();
	}

	/**
	 * Each child is tested before its descendants; null means no match anywhere below the
	 * container.
	 */
	private static <T> T find(Container container, Class<T> type)
	{
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
			{
				return type.cast(component);
			}
			if (component instanceof Container)
			{
				T found = find((Container) component, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Painting into an off-screen ARGB image lets the test read pixels without the panel being
	 * shown.
	 */
	private static BufferedImage shown(TestImage.DisplayPanel panel)
	{
		BufferedImage shown = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
		Graphics g = shown.createGraphics();
		panel.paint(g);
		g.dispose();
		return shown;
	}

	@Test
	public void theViewerDrawsATileWhenItsTimeIsDue() throws Exception
	{
		File file = folder.newFile("paced.mrf");
		MRFile recording = new MRFile(file, "Paced", 1000L, 320, 240);
		recording.writePacket(new MRFImageData((short) 0, (short) 0x0203, solidTile(0xFFFF0000), 1500L));
		recording.close();

		TestImage viewer = new TestImage();
		final JButton browse = find(viewer.getContentPane(), JButton.class);
		TestImage.DisplayPanel panel = find(viewer.getContentPane(), TestImage.DisplayPanel.class);
		panel.setSize(320, 240);
		// invokeLater returns at once, so the test thread can look for the chooser while the click
		// still runs on the event thread.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					browse.doClick();
				}
			});
		JFileChooser found = null;
		// Checks all showing windows every 20 ms until one holds a JFileChooser; this wait has no
		// time limit.
		while (found == null)
		{
			Thread.sleep(20);
			for (Window window : Window.getWindows())
			{
				if (window.isShowing() && found == null)
				{
					found = find(window, JFileChooser.class);
				}
			}
		}
		final JFileChooser chooser = found;
		// The test waits for the selection to be approved on the event thread, so timing starts
		// once the file is chosen.
		SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				}
			});
		long opened = System.currentTimeMillis();
		// Samples (48, 32), the top-left pixel of tile 0x0203, every 20 ms and stops after 8 s, so
		// a tile never drawn still ends in the assertion.
		while (shown(panel).getRGB(48, 32) != 0xFFFF0000 && System.currentTimeMillis() - opened < 8000L)
		{
			Thread.sleep(20);
		}
		long waited = System.currentTimeMillis() - opened;
		viewer.dispose();
		// The tile is due half a second after the header: drawn then, not at once nor seconds later.
		assertTrue("drawn after " + waited + " ms", waited >= 400L && waited < 3500L);
	}

	@Test
	public void tilesOfARecordingLandAtTheirPlaceInTheDisplayPanel() throws IOException
	{
		File file = folder.newFile("tiles.mrf");
		MRFile recording = new MRFile(file, "Tiles", 0L, 320, 240);
		recording.writePacket(new MRFImageData((short) 0, (short) 0x0203, solidTile(0xFFFF0000), 0L));
		// Tile 0x0E13 is column 19, row 14, the bottom-right tile of a 320x240 frame of 20 by 15
		// tiles.
		recording.writePacket(new MRFImageData((short) 0, (short) 0x0E13, solidTile(0xFF0000FF), 0L));
		recording.close();

		// DisplayPanel is an inner class, so it is built on a TestImage instance.
		final TestImage.DisplayPanel panel = new TestImage().new DisplayPanel();
		MRFile reader = new MRFile(file);
		reader.addPacketListener(new PacketListener()
			{
				public void onMRFPacket(MRFPacket packet)
				{
					if (packet instanceof MRFImageData)
					{
						MRFImageData data = (MRFImageData) packet;
						panel.setTile(data.getTileNumber(), data.getTileImage());
					}
				}
			});
		reader.processFile();

		panel.setSize(320, 240);
		BufferedImage shown = shown(panel);
		// Tile 0x0203 is column 3, row 2: pixels 48 to 63 across, 32 to 47 down.
		assertEquals(0xFFFF0000, shown.getRGB(48, 32));
		assertEquals(0xFFFF0000, shown.getRGB(63, 47));
		assertEquals(0xFF0000FF, shown.getRGB(19 * 16 + 15, 14 * 16 + 15));
		// Where no tile was drawn, the panel's background shows through.
		assertEquals(panel.getBackground().getRGB(), shown.getRGB(64, 32));
		assertEquals(panel.getBackground().getRGB(), shown.getRGB(47, 48));
	}
}
