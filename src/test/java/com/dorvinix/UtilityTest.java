/*
 * Checks that Utility.convertPngFile turns a PNG into printer bytes under a JSON options string:
 * one raster for type 0, and pin bands for types 1 and 2. It also checks that
 * Utility.getPrinterType reads a printer's type over TCP. The png helper writes test images into
 * the temporary folder, and bytes and concat build the expected output from int literals.
 */
package com.dorvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvinix.android.printservice.PrintSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A white grey PNG with the given pixels set, as x, y, value triples. */
    private String png(int w, int h, int... xyv) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.getRaster().setSample(x, y, 0, 255);
        for (int i = 0; i < xyv.length; i += 3) img.getRaster().setSample(xyv[i], xyv[i + 1], 0, xyv[i + 2]);
        File f = tmp.newFile();
        ImageIO.write(img, "png", f);
        return f.getPath();
    }

    /**
     * Keeps each int's low eight bits, so unsigned literals such as 0xa0 match the signed bytes
     * that are returned.
     */
    private static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    @Test
    public void thermalRasterSetsDarkPixelsAndCuts() throws Exception {
        // 127 is black, 128 is white
        String f = png(10, 2, 0, 0, 0, 1, 0, 128, 2, 0, 127, 9, 1, 0);
        // Ten pixels pack into two bytes a row, with the leftmost pixel in the high bit. Row 0 has
        // x 0 and 2 dark, giving 0xa0 0x00, and row 1 has x 9, giving 0x00 0x40. The trailing 0x1d
        // 'V' 1 comes only with cut_paper 1.
        assertArrayEquals(bytes(0x1b, '@', 0x1d, 'v', '0', 0, 2, 0, 2, 0, 0xa0, 0, 0, 0x40, 0x1d, 'V', 1),
                Utility.convertPngFile(f, 0, "{\"fill_page\":0,\"cut_paper\":1}"));
        assertArrayEquals(bytes(0x1b, '@', 0x1d, 'v', '0', 0, 2, 0, 2, 0, 0xa0, 0, 0, 0x40),
                Utility.convertPngFile(f, 0, null));
    }

    @Test
    public void fillPageScalesToPaperWidth() throws Exception {
        String f = png(4, 2, 0, 0, 0);
        // With fill_page 1 the 4 by 2 image is scaled to the 8-dot paper_width. That gives four
        // rows of one byte, and the one dark pixel grows into a 2 by 2 block, so 0xc0 appears
        // twice.
        assertArrayEquals(bytes(0x1b, '@', 0x1d, 'v', '0', 0, 1, 0, 4, 0, 0xc0, 0xc0, 0, 0),
                Utility.convertPngFile(f, 0, "{\"fill_page\":1,\"cut_paper\":0,\"paper_width\":8}"));
    }

    @Test
    public void ninePinBandsTwoPass() throws Exception {
        // Band 1 holds rows 0 to 7 with the top row in the high bit, so x 0 gives 0x80 and x 2 at
        // row 7 gives 0x01. Band 2 holds only row 8, where x 1 gives 0x80.
        String f = png(3, 9, 0, 0, 0, 2, 7, 0, 1, 8, 0);
        int[] band1 = { 0x1b, '*', 1, 3, 0, 0x80, 0, 0x01, '\r' };
        int[] band2 = { 0x1b, '*', 1, 3, 0, 0, 0x80, 0, '\r' };
        // With two_pass 1 each band is sent twice before its feed.
        byte[] out = Utility.convertPngFile(f, 1, "{\"fill_page\":0,\"cut_paper\":0,\"two_pass\":1}");
        assertArrayEquals(concat(new int[] { 0x1b, '@' }, band1, band1, new int[] { 0x1b, 'J', 24 },
                band2, band2, new int[] { 0x1b, 'J', 24 }), out);
        out = Utility.convertPngFile(f, 1, "{\"fill_page\":0,\"cut_paper\":0}");
        assertArrayEquals(concat(new int[] { 0x1b, '@' }, band1, new int[] { 0x1b, 'J', 24 },
                band2, new int[] { 0x1b, 'J', 24 }), out);
    }

    @Test
    public void twentyFourPinBands() throws Exception {
        // Each column takes three bytes. Rows 0 and 8 of column 0 give 0x80 0x80 0x00, and row 23
        // of column 1 gives 0x00 0x00 0x01.
        String f = png(2, 24, 0, 0, 0, 0, 8, 0, 1, 23, 0);
        assertArrayEquals(bytes(0x1b, '@', 0x1b, '*', 33, 2, 0, 0x80, 0x80, 0, 0, 0, 0x01, '\r', 0x1b, 'J', 24),
                Utility.convertPngFile(f, 2, "{\"fill_page\":0,\"cut_paper\":0}"));
    }

    @Test
    public void unreadableFileOrUnknownTypeGivesEmptyArray() throws Exception {
        // An empty file is not a readable PNG, and type 3 is none of the handled types; both give
        // an empty array rather than an exception.
        assertEquals(0, Utility.convertPngFile(tmp.newFile().getPath(), 0, null).length);
        assertEquals(0, Utility.convertPngFile(png(8, 1), 3, null).length);
    }

    @Test
    public void probeReadsPrinterType() throws Exception {
        Process printer = PrintSystem.startPrinter(2, "probe", tmp.newFolder());
        try {
            // The printer process answers the probe with the type it was started with, while
            // nothing listens on 9101, so that lookup gives -1.
            assertEquals(2, Utility.getPrinterType(PrintSystem.PRINTER_ADDRESS, (short) 9100));
            assertEquals(-1, Utility.getPrinterType(PrintSystem.PRINTER_ADDRESS, (short) 9101));
        } finally {
            printer.destroy();
            printer.waitFor();
        }
    }

    private static byte[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return bytes(all);
    }
}
