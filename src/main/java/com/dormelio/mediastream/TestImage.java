/*
 * Plays back an MRF recording in a Swing window. The user picks a file, then a background daemon
 * thread reads every packet through MRFile.processFile, and a packet listener reacts on that same
 * thread. A header packet fixes the base time used to pace playback and sets the title. Each
 * image-data packet is held until its time is due, then drawn as a tile into the DisplayPanel's
 * off-screen frame, which repaints only that tile's area.
 */
package com.dormelio.mediastream;

import com.dormelio.mediastream.imageprocessing.ImageUtilities;
import com.dormelio.mediastream.imageprocessing.VideoConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class TestImage extends JFrame
{
	/**
	 * Shared by all instances; formatDate uses it with the default locale's date-time style.
	 */
	private static DateFormat dateFormatter = DateFormat.getDateTimeInstance();

	/**
	 * Wall-clock time minus the header's time, set when a header packet arrives, so now minus
	 * baseTime gives the recording time currently due; it stays 0 until a header is seen.
	 */
	private long baseTime;
	private JButton browseButton = new JButton();
	private JPanel contentPane;
	private JPanel controlPanel = new JPanel();
	/** The display panel showing tiles */
	private DisplayPanel displayPanel = new DisplayPanel();
	/** Browser for selecting an MRF file */
	private JFileChooser mrfChooser = null;
	/** The current MRF file being read */
	private MRFile mrFile;
	/** The path selected for the MRF file */
	private JTextField pathField = new JTextField();
	private JLabel pathLabel = new JLabel();

	/**
	 * Construct the frame
	 */
	public TestImage()
	{
		// Layout errors are printed rather than thrown, so the frame is still returned, possibly
		// incomplete.
		try
		{
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

			jbInit();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Component initialization
	 */
	private void jbInit() throws Exception
	{
		contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		setSize(new Dimension(400, 300));
		setTitle("Image Display");

		browseButton.setText("Browse MRF...");

		pathLabel.setText("MRF Path:");

		controlPanel.setLayout(new GridBagLayout());
		contentPane.add(controlPanel, BorderLayout.NORTH);

		// Grid columns: the label at 0, the path field at 1 taking all extra width (weightx 1,
		// horizontal fill), the browse button at 2.
		controlPanel.add(pathField, new GridBagConstraints(1, 0, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 0, 5, 0), 0, 0));
		controlPanel.add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(5, 0, 5, 5), 0, 0));
		controlPanel.add(pathLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(5, 5, 5, 5), 0, 0));

		contentPane.add(displayPanel, BorderLayout.CENTER);

		browseButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					browseMRF();
				}
			});

		//center frame
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The frame is clamped to the screen size and then centred: a 1920x1080 screen and the
		// 400x300 frame give the location (760, 390).
		Dimension frameSize = this.getSize();
		if (frameSize.height > screenSize.height)
			frameSize.height = screenSize.height;
		if (frameSize.width > screenSize.width)
			frameSize.width = screenSize.width;
		this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	/**
	 * Use a file chooser panel that filters for MRF files.
	 */
	private void browseMRF()
	{
		// The chooser is built once and reused on later clicks. With the all-files filter turned
		// off, it lists only directories and names ending in .mrf in any case; directories are
		// kept so the user can navigate.
		if (mrfChooser == null)
		{
			// Create the MRF file chooser
			mrfChooser = new JFileChooser();
			mrfChooser.setAcceptAllFileFilterUsed(false);
			mrfChooser.addChoosableFileFilter(new FileFilter()
				{
					public boolean accept(File file)
					{
						return file.isDirectory()
							|| file.getName().toLowerCase(Locale.ENGLISH).endsWith(MRFile.SUFFIX);
					}

					/**
					 * @see javax.swing.filechooser.FileFilter#getDescription()
					 */
					public String getDescription()
					{
						return "MRF file filter";
					}
				});
		}

		int type = mrfChooser.showOpenDialog(this);
		if (type == JFileChooser.APPROVE_OPTION)
		{
			// Each approved choice opens a new MRFile and starts its own processing thread; the
			// path field only mirrors the selection.
			mrFile = new MRFile(mrfChooser.getSelectedFile());
			pathField.setText(mrfChooser.getSelectedFile().getPath());
			mrFile.addPacketListener(new PacketListener()
				{
					public void onMRFPacket(MRFPacket packet)
					{
						// Called on the processing thread for every packet; types other than
						// header and image data are ignored.
						switch (packet.getPacketType())
						{
							case MRFPacket.MRF_HEADER:
							{
								MRFHeader header = (MRFHeader) packet;
								// Example: a header time of 1,000 read while the clock shows
								// 50,000 gives baseTime 49,000, so an image stamped 1,500 arriving
								// then is 500 ms ahead and waits 500 ms.
								baseTime = System.currentTimeMillis() - header.getTime();
								setTitle("MRF Test - " + header.getRecordingName() + formatDate(header.getTime()));
								break;
							}
							case MRFPacket.MRF_IMAGE_DATA:
							{
								MRFImageData data = (MRFImageData) packet;
								// A packet later than the current replay time is held on the
								// listener's monitor until it is due, then drawn.
								if (data.getTime() > System.currentTimeMillis() - baseTime)
								{
									synchronized (this)
									{
										// Recomputed with a fresh clock reading inside the block,
										// so the delay can come out zero or negative if the packet
										// became due meanwhile.
										long time = data.getTime() - (System.currentTimeMillis() - baseTime);
										try
										{
											// wait(0) would wait for ever: a packet due by now is drawn at once.
											if (time > 0L)
											{
												wait(time);
											}
										}
										catch (InterruptedException ex)
										{
										}
									}
								}
								// This runs on the reading thread, so the wait above also holds
								// back reading of later packets, and tiles appear at their
								// recorded spacing.
								displayPanel.setTile(data.getTileNumber(), data.getTileImage());
								break;
							}
						}
					}
				});
			// Daemon, so a playback still in progress does not keep the JVM alive; a read error is
			// printed and ends the thread.
			Thread fileProcess = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							mrFile.processFile();
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
						}
					}
				}, "MRF File Processing Thread");
			fileProcess.setDaemon(true);
			fileProcess.start();
		}
	}

	public static String formatDate(long time)
	{
		return dateFormatter.format(new Date(time));
	}

	public static void main(String[] args)
	{
		TestImage test = new TestImage();
		test.setVisible(true);
	}

	/**
	 * Panel displaying the full image.
	 */
	class DisplayPanel extends JPanel
	{
		/** The full frame being displayed */
		private BufferedImage image = new BufferedImage(VideoConstants.FINE_FRAME_WIDTH, VideoConstants.FINE_FRAME_HEIGHT,
			BufferedImage.TYPE_INT_ARGB);
		/**
		 * Draws into an off-screen frame of fixed size VideoConstants.FINE_FRAME_WIDTH by
		 * FINE_FRAME_HEIGHT, in which tiles accumulate across packets.
		 */
		private Graphics2D graphics = image.createGraphics();

		/**
		 * Create a panel to display the full image.
		 */
		public DisplayPanel()
		{
		}

		/**
		 * Draws the whole buffered frame unscaled at the panel's top-left; any panel area beyond
		 * the frame shows only the background.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;

			g2.drawImage(image, 0, 0, null);
		}

		/**
		 * Set an image representing a frame tile.
		 */
		public void setTile(short tileNumber, Image tileImage)
		{
			// Draws the tile at the pixel position given for its number, then repaints only a
			// TILE_WIDTH by TILE_HEIGHT rectangle there rather than the whole panel.
			Point loc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
			graphics.drawImage(tileImage, loc.x, loc.y, null);
			repaint(loc.x, loc.y, ImageUtilities.TILE_WIDTH, ImageUtilities.TILE_HEIGHT);
		}
	}
}
