import com.dormelio.mediastream.MRFFeed;
import com.dormelio.mediastream.MRFImageData;
import com.dormelio.mediastream.MRFModule;
import com.dormelio.mediastream.MRFPacket;
import com.dormelio.mediastream.MRFTextData;
import com.dormelio.mediastream.MRFile;
import com.dormelio.mediastream.PacketListener;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.io.File;

/**
 * Writes a recording holding a module, an image feed, a 320x240 picture as 300 tiles and a text
 * packet to the path given, then reads it back and prints each packet. TestImage's "Browse MRF..."
 * shows the picture.
 * <p>
 * Run: java -cp target/classes examples/WriteRecording.java demo.mrf
 */
public class WriteRecording
{
	public static void main(String[] args) throws Exception
	{
		File file = new File(args[0]);
		long time = System.currentTimeMillis();

		MRFile recording = new MRFile(file, "Demo", time, 320, 240);
		MRFModule module = new MRFModule("Demo");
		recording.writePacket(module);
		MRFFeed feed = new MRFFeed(MRFFeed.VIDEO, (short) 0, module.getModuleIdx(), MRFPacket.IMAGE_FEED);
		recording.writePacket(feed);

		// 20 x 15 tiles of 16 x 16 pixels: red grows to the right, green downwards
		int[] pixels = new int[ImageUtilities.TILE_WIDTH * ImageUtilities.TILE_HEIGHT];
		for (int tileY = 0; tileY < 15; tileY++)
		{
			for (int tileX = 0; tileX < 20; tileX++)
			{
				for (int i = 0; i < pixels.length; i++)
				{
					int x = tileX * ImageUtilities.TILE_WIDTH + i % ImageUtilities.TILE_WIDTH;
					int y = tileY * ImageUtilities.TILE_HEIGHT + i / ImageUtilities.TILE_WIDTH;
					pixels[i] = 0xff000000 | (x * 255 / 319) << 16 | (y * 255 / 239) << 8 | 0x80;
				}
				short tileNumber = (short) ImageUtilities.getTileNumber(tileX, tileY);
				// Stamped with the header's time, so a viewer draws the tiles at once.
				recording.writePacket(new MRFImageData(feed.getFeedIdx(), tileNumber,
					ImageUtilities.compressTileData(pixels).getCompressedTile(), time));
			}
		}
		recording.writePacket(new MRFTextData(feed.getFeedIdx(), MRFTextData.NO_ADDRESS, time,
			"A picture of 300 tiles"));
		recording.close();

		MRFile reader = new MRFile(file);
		reader.addPacketListener(new PacketListener()
			{
				public void onMRFPacket(MRFPacket packet)
				{
					System.out.println(packet);
				}
			});
		reader.processFile();
		reader.close();
		// ImageUtilities opened an AWT frame, whose event thread would keep the JVM alive.
		System.exit(0);
	}
}
