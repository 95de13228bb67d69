/*
 * Static helpers for MIDP drawing and small data chores, with no shared state. loadPaletteImage
 * rewrites a PNG palette in place before decoding. drawImageAlpha turns anchor flags into a
 * top-left point and uses withAlpha for translucency. drawGradient fills a box line by line in
 * fixed-point colour steps. readLittleEndian is what ResourceCache uses to decode its entries.
 */
package jukebox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    /**
     * Changes the caller's source array: palette colours are overwritten and the chunk CRC is
     * rewritten before the same bytes are decoded. A null palettePatch goes straight to decoding.
     */
    public static Image loadPaletteImage(byte[] source, int srcPos, int srcLen, int[] palettePatch) {
        if (palettePatch != null) {
            // locate the PLTE chunk of the PNG data
            int plteIndex = 0;
            // Scans for the ASCII bytes "PLTE"; if none is found plteIndex stays 0 and the length
            // read below would index before the array.
            for (int i = srcPos; plteIndex == 0 && i < srcPos + srcLen; i++) {
                if ((source[i] & 255) == 80 && (source[i + 1] & 255) == 76 && (source[i + 2] & 255) == 84 && (source[i + 3] & 255) == 69) {
                    plteIndex = i;
                }
            }
            // The chunk length is the four big-endian bytes just before the type; a 16-colour
            // palette gives 48.
            int palettesize = source[plteIndex - 4] << 24 & 0xFF000000 | source[plteIndex - 3] << 16 & 16711680 | source[plteIndex - 2] << 8 & 65280 | source[plteIndex - 1] << 0 & 255;
            int offset = 0;
            // Each patch entry is 0xRRGGBB, written as three bytes after the type; patching stops
            // at the shorter of the palette and the patch array.
            for (int i = 0; i < palettesize / 3 && i < palettePatch.length; i++) {
                offset = 3 * i;
                source[plteIndex + 4 + offset] = (byte)((palettePatch[i] & 16711680) >> 16);
                source[plteIndex + 4 + offset + 1] = (byte)((palettePatch[i] & 65280) >> 8);
                source[plteIndex + 4 + offset + 2] = (byte)(palettePatch[i] & 255);
            }
            // recompute the CRC32 of the patched chunk
            byte[] byteArray = new byte[palettesize + 4];
            // The PNG CRC covers the chunk type and data but not the length, so palettesize + 4
            // bytes are taken from the type onward.
            System.arraycopy(source, plteIndex, byteArray, 0, palettesize + 4);
            // Builds the standard CRC-32 table from the reflected polynomial that PNG uses.
            long[] crcTable = new long[256];
            for (int i = 0; i < 256; i++) {
                long c = i;
                for (int n = 0; n < 8; n++) {
                    if ((c & 1L) == 1L) {
                        c = 3988292384L ^ c >> 1;
                        continue;
                    }
                    c >>= 1;
                }
                crcTable[i] = c;
            }
            long crc = 4294967295L;
            for (int i = 0; i < byteArray.length; i++) {
                crc = crcTable[(int)(crc ^ byteArray[i]) & 255] ^ crc >> 8;
            }
            long finalCrc = crc ^ 4294967295L;
            // The CRC goes big-endian into the four bytes after the chunk data.
            source[plteIndex + 4 + palettesize] = (byte)((finalCrc & 4278190080L) >> 24);
            source[plteIndex + 4 + palettesize + 1] = (byte)((finalCrc & 16711680L) >> 16);
            source[plteIndex + 4 + palettesize + 2] = (byte)((finalCrc & 65280L) >> 8);
            source[plteIndex + 4 + palettesize + 3] = (byte)((finalCrc & 255L) >> 0);
            byteArray = null;
            System.gc();
        }
        return Image.createImage(source, srcPos, srcLen);
    }

    /**
     * Returns a new image and leaves the input alone. Pixels with zero alpha stay transparent.
     * Other pixels have their alpha ANDed with the new value, so alpha 128 turns 0xFF123456 into
     * 0x80123456.
     */
    public static Image withAlpha(Image image, int alpha) {
        int width = image.getWidth(),
            height = image.getHeight();
        int alphaMask = (0xFF & alpha) << 24 | 0xFFFFFF;
        int[] rgbData = new int[width * height];
        image.getRGB(rgbData, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgbData.length; i++) {
            if (rgbData[i] >> 24 != 0) {
                if ((rgbData[i] & 0xFFFFFF) == 0xFF00FF) {
                    // 0xFF00FF has a zero alpha byte, so opaque magenta becomes fully transparent.
                    rgbData[i] = 0xFF00FF;
                    continue;
                }
                rgbData[i] &= alphaMask;
            }
        }
        return Image.createRGBImage(rgbData, width, height, true);
    }

    /**
     * Direction 0 sweeps vertical lines left to right and 1 sweeps horizontal lines top to bottom.
     * Directions 2 and 3 draw from both edges at once with a doubled step, so the middle reaches
     * endColor. Colours use 16.16 fixed point: red 0 to 255 over width 100 gives incrR 167116, and
     * i = 100 yields (100 * 167116) >> 16 = 254. The distance divides, so it must be nonzero.
     */
    public static void drawGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int direction) {
        int startRed = startColor >> 16 & 255,
            startGreen = startColor >> 8 & 255,
            startBlue = startColor >> 0 & 255;
        int endRed = endColor >> 16 & 255,
            endGreen = endColor >> 8 & 255,
            endBlue = endColor >> 0 & 255;
        int distance = direction == 0 || direction == 2 ? width : height;
        int s = direction == 2 || direction == 3 ? 2 : 1;
        int incrR = ((endRed << 16) - (startRed << 16)) * s / distance;
        int incrG = ((endGreen << 16) - (startGreen << 16)) * s / distance;
        int incrB = ((endBlue << 16) - (startBlue << 16)) * s / distance;
        int oldColor = graphics.getColor();
        for (int i = 0; i <= distance / s; i++) {
            graphics.setColor(((((startRed << 16) + i * incrR) >> 16) << 16 & 16711680) | ((((startGreen << 16) + i * incrG) >> 16) << 8 & 65280) | ((((startBlue << 16) + i * incrB) >> 16) << 0 & 255));
            if (direction == 1 || direction == 3) {
                graphics.drawLine(x, y + i, x + width, y + i);
            }
            if (direction == 3) {
                graphics.drawLine(x, y + height - i, x + width, y + height - i);
            }
            if (direction == 0 || direction == 2) {
                graphics.drawLine(x + i, y, x + i, y + height);
            }
            if (direction == 2) {
                graphics.drawLine(x + width - i, y, x + width - i, y + height);
            }
        }
        graphics.setColor(oldColor);
    }

    /**
     * Draws nothing for a null image or alpha 0, and draws the image unchanged for alpha 255 or
     * more. Any exception is swallowed.
     */
    public static void drawImageAlpha(Graphics graphics, Image image, int x, int y, int anchor, int transform, int alpha) {
        try {
            if (image == null || alpha == 0) {
                return;
            }
            // drawRegion below uses anchor 0, which is TOP | LEFT, so centre, right and bottom
            // anchors are converted here from the image size.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= image.getWidth() >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= image.getWidth();
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= image.getHeight() >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= image.getHeight();
            }
            if (alpha < 255) {
                image = GraphicsUtil.withAlpha(image, alpha);
            }
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
        } catch (Exception exception) {}
    }

    /**
     * For a positive base the result lies in 0..base-1: -7 % 3 is -1, which is returned as 2.
     */
    public static int positiveMod(int x, int base) {
        int result = x % base;
        if (result < 0) {
            return result + base;
        }
        return result;
    }

    /**
     * Reads size bytes, least significant first, by walking back from the last byte: {0x34, 0x12}
     * with size 2 gives 0x1234.
     */
    public static int readLittleEndian(byte[] bytes, int offset, int size) {
        int value = 0;
        int j = offset + size - 1;
        for (int i = 0; i < size; i++, j--) {
            value = (value << 8) + (255 & bytes[j]);
        }
        return value;
    }

    /**
     * Null or non-numeric text yields 0, the same as a real zero.
     */
    public static int parseIntSafe(String string) {
        int result = 0;
        try {
            if (string != null) {
                result = Integer.parseInt(string);
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Zero counts as positive.
     */
    public static int signOf(int value) {
        return value < 0 ? -1 : 1;
    }

    /**
     * With all set to false, only the first match is replaced. With all set to true, each search
     * restarts from the start of the updated string until no match remains.
     */
    public static String replaceText(String source, String pattern, String replacement, boolean all) {
        int j = source.indexOf(pattern);
        while (j != -1) {
            source = source.substring(0, j) + replacement + source.substring(j + pattern.length());
            if (!all) {
                break;
            }
            j = source.indexOf(pattern);
        }
        return source;
    }

    /**
     * Returns null instead of throwing when conversion fails, including for a null source.
     */
    public static byte[] toUtf8Bytes(String source) {
        try {
            return source.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
