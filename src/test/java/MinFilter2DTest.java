import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import java.awt.event.KeyEvent;
import org.junit.After;
import org.junit.Test;

/** Runs Plugins > Min Filter2D the way a macro does, on a stack shown in a window. */
public class MinFilter2DTest {
    // White rectangles (x, y, width, height) on black: one inside, two on the image's border.
    static final int[][] RECTS = {{20, 12, 20, 14}, {0, 0, 12, 8}, {48, 30, 12, 10}};
    static final int W = 60, H = 40;
    ImagePlus imp;

    void run(String options) {
        ImageStack stack = new ImageStack(W, H);
        for (int z = 0; z < 3; z++) {
            ImageProcessor ip = new ByteProcessor(W, H);
            ip.setColor(255);
            for (int[] r : RECTS)
                ip.fill(new Roi(r[0], r[1], r[2], r[3]));
            stack.addSlice(ip);
        }
        imp = new ImagePlus("rectangles", stack);
        imp.show();
        IJ.run(imp, "Min Filter2D", options);
    }

    // Every slice is 255 inside the rectangles shrunk by n, and 0 elsewhere. The image's border
    // is not black, so the sides that lie on it stay.
    void assertShrunk(int n) {
        for (int z = 1; z <= 3; z++) {
            ImageProcessor ip = imp.getStack().getProcessor(z);
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) {
                    boolean in = false;
                    for (int[] r : RECTS)
                        in |= x >= (r[0] > 0 ? r[0] + n : 0) && y >= (r[1] > 0 ? r[1] + n : 0)
                                && x < (r[0] + r[2] < W ? r[0] + r[2] - n : W)
                                && y < (r[1] + r[3] < H ? r[1] + r[3] - n : H);
                    assertEquals("slice " + z + " at " + x + "," + y, in ? 255 : 0, ip.get(x, y));
                }
        }
    }

    @After
    public void close() {
        IJ.resetEscape();
        imp.changes = false;
        imp.close();
    }

    @Test
    public void shrinksEverySlice() {
        run("expansion=3 cpu=2 xyscaling=1");
        assertShrunk(3);
    }

    @Test
    public void scaledCopyPeelsSizeOverScaleRings() {
        run("expansion=3 cpu=2 xyscaling=2");
        assertShrunk(2);
    }

    @Test
    public void keepsSettingsAndZeroThreadsAsOne() {
        Prefs.set("Size.int", 0);
        Prefs.set("Scale.int", 3);
        Prefs.set("thread_num.int", 4);
        run("expansion=2 cpu=0 xyscaling=1");
        assertShrunk(2);
        assertEquals(2, (int) Prefs.get("Size.int", -1));
        assertEquals(1, (int) Prefs.get("Scale.int", -1));
        assertEquals(1, (int) Prefs.get("thread_num.int", -1));
    }

    @Test
    public void escapeLeavesSlicesAsTheyWere() {
        IJ.setKeyDown(KeyEvent.VK_ESCAPE);
        run("expansion=3 cpu=2 xyscaling=1");
        assertShrunk(0);
    }
}
