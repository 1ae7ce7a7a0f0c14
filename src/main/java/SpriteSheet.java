/*
 * Loads a packed sprite resource and draws its frames, expanding palette indices into the shared
 * pixel buffer and drawing the result through an RGB image with optional horizontal mirroring. The
 * resource holds palettes of 16-bit colors, a size and anchor record per frame, the bitmap data
 * for each frame, a list of frame records and an animation table. load must run before draw, which
 * reads every array that load fills. Rendered frames may be kept as images: frame 0 in
 * cachedImage, and other frames in the GameScreen.cachedImages array shared by all sheets, found
 * through cacheIndices. Whether frames are cached depends on GameScreen flags and on free memory.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {
	short format;
	int paletteCount;
	int[][] palettes;
	
	byte[] frameSizes; // width, height, x anchor, y anchor per frame
	byte[][] spriteData; // bitmap data
	
	/**
	 * Shared by every sheet and refilled on each uncached draw, so a frame must have at most 8192
	 * pixels.
	 */
	static int[] pixelBuffer = new int[8192];
	int spriteCount;
	Image cachedImage;
	boolean hasCache = false;
	int[] cacheIndices;
	boolean[] cachedFlags;
	int regionMode = 0;
	int cacheLimit = 30;
	boolean cacheEnabled = false;
	short[] animTable;
	byte[] frameRecords;
	
	static SpriteSheet[] sprites;
	int transform;
	Image lastRgbImage;
	boolean mirrored = false;
	
	boolean hasPartialAlpha;
	int paletteIndex;
	
	/**
	 * Returns null outside 0..27, so callers must check before use.
	 */
	static final SpriteSheet getSprite(int index) {
		if (index >= 0 && index < 28)
			return sprites[index];
		else
			return null;
	}

	final void load(byte[] data, int offset) {
		// Any exception, such as from truncated data or more than 8 palettes, ends loading
		// silently and leaves the fields partly filled.
		try {
			System.gc();
			int pos = offset;
			// All 16-bit values in the data are little-endian, low byte first.
			format = (short) ((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);
			// skips a 16-bit header value that is not used
			pos += 2;
			paletteCount = (data[pos++] & 0xff);
			int colorsPerPalette = data[pos++] & 0xff;
			palettes = new int[8][];
			
			int r, g, b, a;
			for (int p = 0; p < paletteCount; ++p) {
				palettes[p] = new int[colorsPerPalette];
				for (int c = 0; c < colorsPerPalette; ++c) {
					short color = (short) ((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);
					a = (color & 0xf000) >> 12;
					r = (color & 0xf00) >> 8;
					g = (color & 0xf0) >> 4;
					b = color & 0xf;

					// Each 4-bit channel is doubled to 8 bits, so 0xF84C becomes 0xFF8844CC.
					palettes[p][c] = a << 28 | a << 24 | r << 20 | r << 16 | g << 12 | g << 8 | b << 4 | b;

					// One color that is not fully opaque is enough to mark the whole sheet.
					if ((color & 0xf000) != 0xf000) hasPartialAlpha = true;
				}
			}
			
			short frameCount = (short) ((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);
			spriteCount = frameCount;
			frameSizes = new byte[frameCount * 4];

			System.arraycopy(data, pos, frameSizes, 0, frameSizes.length);
			pos += frameSizes.length;
			
			spriteData = new byte[frameCount][];

			// Only sheets with certain frame counts get a per-frame cache, and only when
			// GameScreen.cacheSprites is set; the first such sheet allocates the shared 150-slot
			// array.
			if ((frameCount == 25 || frameCount == 23
					|| (frameCount > 1 && frameCount < 9) || frameCount == 159)
					&& GameScreen.cacheSprites) {
				if (frameCount == 159) cacheLimit = 40;
				if (cacheLimit > frameCount) cacheLimit = frameCount;
				if (GameScreen.imageCacheNeedsInit) {
					GameScreen.cachedImages = new Image[150];
					GameScreen.imageCacheNeedsInit = false;
				}
				cachedFlags = new boolean[frameCount];
				cacheIndices = new int[frameCount];
				cacheEnabled = true;
			}
			int size;
			
			for (int i = 0; i < frameCount; i++) {
				if (cacheEnabled) {
					cachedFlags[i] = false;
					cacheIndices[i] = 0;
				}

				size = (short) ((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);
				spriteData[i] = new byte[size];
				System.arraycopy(data, pos, spriteData[i], 0, size);
				pos += size;
				
				// Draws selected frames into a throwaway image so that draw can cache them ahead
				// of use. For 159-frame sheets this covers frames below 20, frames 92 to 99 and
				// the listed exceptions.
				if ((cacheEnabled && frameCount == 159) || frameCount == 25
						|| frameCount == 23 || frameCount == 6) {
					if (frameCount != 159) {
						int w = frameSizes[i * 4 + 0] & 0xff;
						int h = frameSizes[i * 4 + 1] & 0xff;

						System.gc();
						// The 2-bytes-per-pixel estimate plus 50000 must fit, so a 32x32 frame
						// needs more than 52048 free bytes.
						if ((Runtime.getRuntime().freeMemory() - (w * h * 2) > 50000)
								&& w > 0 && h > 0) {
							Image temp = Image.createImage(w, h);
							draw(temp.getGraphics(), i, 0, 0, 0);
							temp = null;
						}

					} else {

						if (i >= 20 && (i <= 91 || i >= 100) && i != 48
								&& i != 52 && i != 145 && i != 146
								&& !(i > 154 && i < 159) && i != 21 && i != 29
								&& !(i > 31 && i < 39)) {
						} else {
							int w = frameSizes[i * 4 + 0] & 0xff;
							int h = frameSizes[i * 4 + 1] & 0xff;

							System.gc();
							if ((Runtime.getRuntime().freeMemory() - (w * h * 2) > 50000)
									&& w > 0 && h > 0) {
								Image temp = Image.createImage(w, h);
								draw(temp.getGraphics(), i, 0, 0, 0);
								temp = null;
							}
						}

					}
				}
			}
			
			// Four bytes per record; a count of zero leaves frameRecords null.
			size = (short) ((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);
			if (size > 0) {
				frameRecords = new byte[size * 4];
				System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
				pos += frameRecords.length;
			}
			
			// Two shorts per entry; a count of zero leaves animTable null.
			size = (short) ((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);			
			if (size > 0) {
				animTable = new short[size * 2];
				
				for(int i = 0; i < size; ++i) {
					animTable[i * 2 + 0] = (short) ((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);
					animTable[i * 2 + 1] = (short) ((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);
				}
			}

			System.gc();
		} catch (Exception exception) {
		}
	}
	
	final void clearCache() {
		// Only sheets with fewer than 20 frames drop their frame-0 image; entries in the shared
		// cache are kept.
		if (spriteCount < 20) {
			hasCache = false;
			cachedImage = null;
			System.gc();
		}
	}
	
	final void draw(Graphics g, int frame, int x, int y, int flags) {
		int dataIndex = frame * 4;
		int w = frameSizes[dataIndex + 0] & 0xff;
		int h = frameSizes[dataIndex + 1] & 0xff;

		if (!(w > 0 && h > 0))
			return;

		// bit 24 of flags mirrors the frame horizontally
		int xOffset = x - ((flags & 0x1000000) != 0 ? w
				- frameSizes[dataIndex + 2] : frameSizes[dataIndex + 2]);
		int yOffset = y - frameSizes[dataIndex + 3];

		// Culls against a 192x212 area whose visible top is row 4, so a frame at yOffset -5 with
		// height 8 ends at 3 and is skipped.
		if (!(xOffset + w >= 0 && yOffset + h >= 4 && xOffset < 192 && yOffset < 212)
				&& GameScreen.cullOffscreen)
			return;

		// A cached image is drawn as is, and mirroring is applied at draw time through drawRegion.
		if (frame == 0 && hasCache && !GameScreen.freeCam
				&& GameScreen.imageCacheActive) {
			transform = Sprite.TRANS_NONE;
			if ((flags & 0x1000000) != 0) {
				transform = Sprite.TRANS_MIRROR;
				g.drawRegion(cachedImage, 0, 0, w, h, transform, xOffset,
						yOffset, 0);
			} else {
				g.drawImage(cachedImage, xOffset, yOffset, 0);
			}
			return;
		}

		if ((cacheEnabled && cachedFlags[frame]) && !GameScreen.freeCam
				&& GameScreen.imageCacheActive) {
			transform = Sprite.TRANS_NONE;
			if ((flags & 0x1000000) != 0) {
				transform = Sprite.TRANS_MIRROR;
				g.drawRegion(GameScreen.cachedImages[cacheIndices[frame]], 0,
						0, w, h, transform, xOffset, yOffset, 0);
			} else {
				g.drawImage(GameScreen.cachedImages[cacheIndices[frame]],
						xOffset, yOffset, 0);
			}
			return;
		}
		
		// In free-camera mode the last palette is always used.
		int[] palette = GameScreen.freeCam? palettes[paletteCount - 1]: palettes[paletteIndex];
		if (palette == null) return;
		// Each byte gives two pixels, high nibble first.
		if (format == 5632) { // two 4-bit palette indices per byte
			int bitmapDataIndex = 0;
			int screenBufferIndex = 0;

			byte[] bitmapBytes = spriteData[frame];

			int totalPixels = w * h;

			mirrored = (flags & 0x1000000) != 0;

			while (screenBufferIndex < totalPixels) {
				pixelBuffer[screenBufferIndex++] = palette[(bitmapBytes[bitmapDataIndex] >> 4) & 0x0F];
				pixelBuffer[screenBufferIndex++] = palette[(bitmapBytes[bitmapDataIndex] & 0x0F)];
				bitmapDataIndex++;
			}

		} else if (format == 9985) { // run-length encoded palette indices
			int bitmapDataIndex = 0;
			int screenBufferIndex = 0;
			byte[] bitmapBytes = spriteData[frame];

			int totalPixels = w * h;
			mirrored = (flags & 0x1000000) != 0;

			while (screenBufferIndex < totalPixels) {
				int code = bitmapBytes[bitmapDataIndex++] & 0xFF;

				if (code > 127) {
					int currentPixel = palette[(bitmapBytes[bitmapDataIndex++] & 0xFF)];

					// A code above 127 starts a run: the next byte is a palette index repeated
					// code-128 times, so 0x85 0x03 writes palette[3] five times. Codes 0..127 are
					// single pixels.
					byte runLength = (byte) (code - 128);

					while (runLength-- > 0) {
						pixelBuffer[screenBufferIndex++] = currentPixel;
					}
				} else {
					pixelBuffer[screenBufferIndex++] = palette[code];
				}
			}
		}		

		transform = Sprite.TRANS_NONE;
		if (mirrored) {
			transform = Sprite.TRANS_MIRROR;
		}
		// Drawn through an image: the host's drawRGB ignores the clip and throws on frames that
		// cross the edge of the screen or of the map image.
		lastRgbImage = Image.createRGBImage(pixelBuffer, w, h, true);
		g.drawRegion(lastRgbImage, 0, 0, w, h, transform, xOffset,
				yOffset, 0);

		// Frames 176 pixels wide are never cached. lowMemory is recomputed on each pass, and while
		// it is set only frame 0 is cached again.
		if (!GameScreen.freeCam && w != 176 && GameScreen.imageCacheActive) {
			if (spriteCount > 30 && GameScreen.cullOffscreen)
				return;
			if (GameScreen.lowMemory && frame != 0)
				return;

			// The required free memory is lower when memoryTier is 3 or above.
			int memoryThreshold = GameScreen.memoryTier < 3 ? 120000
					: 40000;

			GameScreen.lowMemory = false;

			if (Runtime.getRuntime().freeMemory() < memoryThreshold) {
				GameScreen.lowMemory = true;
			}

			if (frame == 0) {
				// Both branches hold the same unmirrored pixels; the mirrored case reuses
				// lastRgbImage instead of building another image.
				if (transform != Sprite.TRANS_MIRROR) {
					cachedImage = Image.createRGBImage(pixelBuffer, w, h,
							true);
				} else {
					cachedImage = lastRgbImage;
				}
				hasCache = true;
			} else if (cacheEnabled && !GameScreen.lowMemory
					&& GameScreen.cachedImageCount < 149) {
				try {
					cachedFlags[frame] = true;
					GameScreen.cachedImageCount++;
					cacheIndices[frame] = GameScreen.cachedImageCount;
					GameScreen.cachedImages[GameScreen.cachedImageCount] = Image.createRGBImage(
							pixelBuffer, w, h, true);
				} catch (Exception e) {
				}
			}
		}
	}
}
