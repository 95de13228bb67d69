/*
 * Checks GraphicsUtil's image, gradient and number helpers, using real MIDP images. The emulator
 * is started once for the class, so Image and Graphics calls have a device behind them. indexedPng
 * and chunk build a minimal indexed PNG byte by byte, giving loadPaletteImage a known palette.
 * pixels reads images back as ARGB ints for exact comparisons.
 */
package jukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GraphicsUtil with the emulator's MIDP images in place.
 */
public class GraphicsUtilTest {

    @BeforeClass
    public static void startEmulator() {
        new Emulator();
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // ARGB, row by row, so index = y * width + x; in the 5 by 3 canvas, index 6 is (1,1).
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * PNG chunk layout: length, type, data, then a CRC over the type and data.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A PNG of two pixels, palette entries 0 and 1, with a red and a green palette. */
    static byte[] indexedPng() throws IOException {
        Deflater deflater = new Deflater();
        // One scanline: filter byte 0, then palette indices 0 and 1.
        deflater.setInput(new byte[] {0, 0, 1});
        deflater.finish();
        byte[] idat = new byte[64];
        // The 64-byte buffer is ample for three input bytes; copyOf trims it to the deflated
        // length.
        idat = Arrays.copyOf(idat, deflater.deflate(idat));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Width 2, height 1, bit depth 8, colour type 3 (palette), then the default compression,
        // filter and interlace methods.
        chunk(out, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", new byte[] {(byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    @Test
    public void loadPaletteImagePatchesThePaletteAndItsCrc() throws IOException {
        byte[] png = indexedPng();
        byte[] source = new byte[png.length + 3];
        // Offset 3 checks that the offset and length arguments are honoured.
        System.arraycopy(png, 0, source, 3, png.length);
        // The one-entry palette replaces entry 0 only, so the first pixel becomes 0x0000FF and the
        // second keeps its green.
        Image image = GraphicsUtil.loadPaletteImage(source, 3, png.length, new int[] {0x0000FF});
        // the decoder refuses a chunk whose CRC was not rewritten
        assertArrayEquals(new int[] {0xFF0000FF, 0xFF00FF00}, pixels(image));
    }

    @Test
    public void alphaIsSetOnOpaquePixelsAndMagentaIsDropped() {
        Image image = Image.createRGBImage(new int[] {0xFFFF0000, 0x0000FF00, 0xFFFF00FF}, 3, 1, true);
        // The opaque red takes alpha 0x80, the transparent pixel is kept, and the opaque magenta
        // becomes alpha 0.
        assertArrayEquals(new int[] {0x80FF0000, 0x0000FF00, 0x00FF00FF}, pixels(GraphicsUtil.withAlpha(image, 0x80)));

        Image canvas = Image.createImage(5, 3);
        Graphics g = canvas.getGraphics();
        // Centred at (2,1), the 3 by 1 image covers indices 6 to 8; red at half alpha over white
        // keeps red and alpha at 0xFF and gives about 0x7F in blue.
        GraphicsUtil.drawImageAlpha(g, image, 2, 1, Graphics.HCENTER | Graphics.VCENTER, 0, 0x80);
        // Anchored bottom-right at (5,3), it covers indices 12 to 14; at alpha 255, the magenta
        // pixel is drawn as is.
        GraphicsUtil.drawImageAlpha(g, image, 5, 3, Graphics.RIGHT | Graphics.BOTTOM, 0, 255);
        int[] rgb = pixels(canvas);
        assertEquals(0xFFFF, rgb[6] >>> 16);
        assertEquals(0x7F, rgb[6] & 0xFF, 1);
        // The transparent and dropped pixels leave white (-1), as does untouched index 5.
        assertArrayEquals(new int[] {-1, -1, -1}, new int[] {rgb[5], rgb[7], rgb[8]});
        assertArrayEquals(new int[] {-1, -1, 0xFFFF0000, -1, 0xFFFF00FF}, Arrays.copyOfRange(rgb, 10, 15));
    }

    @Test
    public void gradientRunsFromStartToEndColourAlongXAndY() {
        for (int direction = 0; direction < 2; direction++) {
            Image canvas = Image.createImage(17, 17);
            // Direction 0 varies along x and direction 1 along y; the canvas is 17 wide because
            // the end colour is read at coordinate 16.
            GraphicsUtil.drawGradient(canvas.getGraphics(), 0, 0, 16, 16, 0x102030, 0xF0E0D0, direction);
            int[] rgb = pixels(canvas);
            assertEquals(0x102030, rgb[0] & 0xFFFFFF);
            assertEquals(0xF0E0D0, rgb[direction == 0 ? 16 : 16 * 17] & 0xFFFFFF);
            // Along the other axis, coordinate 16 still holds the start colour.
            assertEquals(0x102030, rgb[direction == 0 ? 16 * 17 : 16] & 0xFFFFFF);
        }
    }

    @Test
    public void helpersOnTheirEdgeCases() {
        // Results fall in 0 to 4 for negative input too: -3 gives 2.
        assertEquals(2, GraphicsUtil.positiveMod(-3, 5));
        assertEquals(0, GraphicsUtil.positiveMod(-5, 5));
        assertEquals(2, GraphicsUtil.positiveMod(7, 5));
        // Low byte first, read from offset 1: 0x34 then 0x12.
        assertEquals(0x1234, GraphicsUtil.readLittleEndian(new byte[] {9, 0x34, 0x12}, 1, 2));
        assertEquals(0x7FFFFFFF, GraphicsUtil.readLittleEndian(new byte[] {-1, -1, -1, 0x7F}, 0, 4));
        assertEquals(-12, GraphicsUtil.parseIntSafe("-12"));
        // Input that does not parse, and null, both give 0.
        assertEquals(0, GraphicsUtil.parseIntSafe("12x"));
        assertEquals(0, GraphicsUtil.parseIntSafe(null));
        assertEquals(1, GraphicsUtil.signOf(0));
        assertEquals(-1, GraphicsUtil.signOf(-7));
        // The last argument chooses first-only (false) or every match (true); with no match, the
        // text is unchanged.
        assertEquals("a1a%V", GraphicsUtil.replaceText("a%Va%V", "%V", "1", false));
        assertEquals("a1a1", GraphicsUtil.replaceText("a%Va%V", "%V", "1", true));
        assertEquals("abc", GraphicsUtil.replaceText("abc", "%V", "1", true));
        assertArrayEquals(new byte[] {'a', (byte) 0xC3, (byte) 0xA9}, GraphicsUtil.toUtf8Bytes("a\u00e9"));
    }
}
