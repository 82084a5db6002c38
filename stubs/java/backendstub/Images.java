// Backend stand-in (test/start support, not app code): plain solid-colour PNG placeholders served by
// the stand-in server for logos, covers, maps and seeded pictures.
package backendstub;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Images {
	private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<String, byte[]>();

	static byte[] png(int w, int h, String color) {
		int rgb = 0x999999;
		try {
			rgb = Integer.parseInt(color.replace("#", ""), 16) & 0xffffff;
		} catch (RuntimeException e) {
			// keep grey
		}
		return png(w, h, rgb);
	}

	static byte[] png(int w, int h, int rgb) {
		final int width = Math.max(1, Math.min(w, 1280)), height = Math.max(1, Math.min(h, 1280));
		return CACHE.computeIfAbsent(width + "x" + height + "#" + rgb, k -> {
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return out.toByteArray();
		});
	}

	/** A stable mid-tone colour for a key (users without a chosen colour, Graph pictures). */
	static int colorOf(String key) {
		return (key.hashCode() & 0x7f7f7f) | 0x404040;
	}
}
