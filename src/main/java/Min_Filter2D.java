/*
 * Shrinks the 255-valued regions of each slice of the current image by a user-chosen number of
 * pixels and forces every other value to 0. run asks for the expansion size, thread count and
 * scale factor, saves them to Prefs, and times a call to MinF. MinF gives its worker threads one
 * shared AtomicInteger slice counter, so each slice index is taken by at most one thread. Each
 * slice is downscaled, peeled one layer of pixels per pass, scaled back up, binarized and written
 * back into the stack.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.util.concurrent.atomic.AtomicInteger;

public class Min_Filter2D implements PlugInFilter {
    ImagePlus imp;
    ImageProcessor ip;
    /**
     * Starts from the value saved under thread_num.int, or 4 if none is saved. newThreadArray
     * later uses it as an upper bound on the worker count.
     */
    int thread_num_ = (int)Prefs.get("thread_num.int", 4);
    public int setup(String options, ImagePlus imp) {
        IJ.register(Min_Filter2D.class);
        // On older ImageJ versions this returns 0 instead of DOES_ALL, so the plugin claims no
        // image-type flags.
        if( IJ.versionLessThan("1.49d") ) {
            IJ.showMessage("Error", "Please Update ImageJ.");
            return 0;
        }

        this.imp = imp;
        /* configure and return the signal mask for this plugin */
        return DOES_ALL;
    }


    public void run(ImageProcessor ip) {
        // Replaces the image passed to setup with the image in the current window. MinF then works
        // on this image.
        imp = WindowManager.getCurrentImage();
        int size;
        int scale0;
        // Defaults when nothing is saved are size 0 and scale 1.
        size=(int)Prefs.get("Size.int", 0);
        scale0=(int)Prefs.get("Scale.int", 1);
        GenericDialog gd=new GenericDialog("MaxFilter2D");
        gd.addNumericField("Expansion size", size,0);
        gd.addNumericField("CPU threads", thread_num_,0);
        gd.addSlider("XYScaling factor",1,4,scale0);
        gd.showDialog();
        if(gd.wasCanceled()){ return;
        } else {
            // getNextNumber returns values in the order the fields were added, so the reads must
            // stay size, threads, then slider.
            size=(int)gd.getNextNumber();
            thread_num_ = (int)gd.getNextNumber();
            scale0=(int)gd.getNextNumber();
            IJ.log("Expansion size"+"; "+String.valueOf(size)+"  "+"Scale factor"+"; "+String.valueOf(scale0));
            Prefs.set("Size.int", size);
            Prefs.set("thread_num_.int", thread_num_);
            // The value is clamped before it is saved under thread_num.int, the key the field
            // initializer reads. The next run therefore starts from at least 1.
            if (thread_num_ <= 0)
                thread_num_ = 1;
            Prefs.set("thread_num.int", thread_num_);
            Prefs.set("Scale.int", scale0);
            long st = System.currentTimeMillis();
            imp = MinF(imp, size, scale0);
            imp.updateAndDraw();
            long et = System.currentTimeMillis();
            long time = et - st;
            // Integer division logs whole seconds only. For example, 1999 ms is logged as 1.
            IJ.log("time"+"; "+String.valueOf(time/1000)+"  "+"sec");
        }
    }
    /**
     * Processes every slice of imp in place and returns the same ImagePlus. sizeF is the erosion
     * depth in original pixels, and scaleF divides the image size and the depth alike.
     */
    ImagePlus MinF(ImagePlus imp, int sizeF, int scaleF) {
        int size_z = imp.getStackSize();
        // Slices of one stack share the same width and height. This count therefore bounds the
        // pixel loop for every rescaled slice.
        int sumpxF = imp.getProcessor().getPixelCount();
        int szxF = imp.getWidth();
        int szyF = imp.getHeight();
        final ImageStack stack = imp.getStack();
        // Starts at 1 because ImageStack slice indices are 1-based. A worker stops once the
        // counter passes size_z.
        final AtomicInteger ai0 = new AtomicInteger(1);
        // The array comes back empty, and the loop below fills it with one anonymous worker per
        // slot.
        Thread[] threads = newThreadArray();
        for (int ithread = 0; ithread < threads.length; ithread++) {
            threads[ithread] = new Thread() {
                {
                    setPriority(Thread.NORM_PRIORITY);
                }
                public void run() {
                    IJ.showProgress(0);
                    for (int k = ai0.getAndIncrement(); k <= size_z; k = ai0.getAndIncrement()) {
                        IJ.showProgress((double) k/size_z);
                        // A worker that sees Escape returns at its next slice. Slices no worker
                        // has claimed keep their original pixels.
                        if (IJ.escapePressed()) {
                            return;
                        }
                        ImageProcessor stack_curr = stack.getProcessor(k);
                        // The integer division happens before Math.round, so the remainder is
                        // dropped. For example, width 101 with scale 2 gives 50, and size 5 with
                        // scale 2 gives a depth of 2.
                        int sYF = Math.round(szyF /scaleF);
                        int sXF = Math.round(szxF /scaleF);
                        int sEF = Math.round(sizeF/scaleF);
                        // work on a downscaled copy of the slice
                        stack_curr = stack_curr.resize(sXF, sYF, false);
                        // p_n0 is the label of the layer peeled in the previous pass, with 0
                        // meaning background on the first pass, and p_n is the label written now.
                        // For sEF=3, pass 1 marks 255 pixels touching 0 as 1, pass 2 marks 255
                        // pixels touching 1 as 2, and pass 3 marks those touching 2 as 3. A pixel
                        // marked in the current pass holds p_n, not p_n0, so it cannot spread the
                        // mark further within the same pass.
                        for (int incr = 0, p_n0 = 0, p_n = 1; incr < sEF; incr++) {
                            // Interior pixels have all eight neighbours in bounds. Every branch
                            // writes the same p_n, so the order of the neighbour tests does not
                            // change the result.
                            for (int sx = 1; sx < sXF - 1; sx++) {
                                for (int sy = 1; sy < sYF - 1; sy++) {
                                    if (stack_curr.get(sx, sy) == 255) {
                                        double pxn3 = stack_curr.get(sx, sy-1);
                                        double pxn4 = stack_curr.get(sx, sy+1);
                                        double pxn5 = stack_curr.get(sx-1, sy);
                                        double pxn6 = stack_curr.get(sx-1, sy-1);
                                        double pxn7 = stack_curr.get(sx-1, sy+1);
                                        double pxn8 = stack_curr.get(sx+1, sy);
                                        double pxn9 = stack_curr.get(sx+1, sy-1);
                                        double pxn10 = stack_curr.get(sx+1, sy+1);
                                        if (pxn3 == p_n0) {
                                            stack_curr.set(sx, sy, p_n);
                                        } else if (pxn4 == p_n0) {
                                            stack_curr.set(sx, sy, p_n);
                                        } else if (pxn5 == p_n0) {
                                            stack_curr.set(sx, sy, p_n);
                                        } else if (pxn8 == p_n0) {
                                            stack_curr.set(sx, sy, p_n);
                                        } else if (pxn6 == p_n0) {
                                            stack_curr.set(sx, sy, p_n);
                                        } else if (pxn7 == p_n0) {
                                            stack_curr.set(sx, sy, p_n);
                                        } else if (pxn9 == p_n0) {
                                            stack_curr.set(sx, sy, p_n);
                                        } else if (pxn10 == p_n0) {
                                            stack_curr.set(sx, sy, p_n);
                                        }
                                    }
                                }
                            }
                            // The left column, x=0, tests only the neighbours at x and x+1. Rows 0
                            // and sYF-1 are skipped here and in the row loops below, so the four
                            // corner pixels are never relabelled.
                            for (int sy = 1, sx = 0; sy < sYF - 1; sy++) {
                                if (stack_curr.get(sx, sy) == 255) {
                                    double pxn4 = stack_curr.get(sx, sy + 1);
                                    double pxn3 = stack_curr.get(sx, sy - 1);
                                    double pxn8 = stack_curr.get(sx + 1, sy);
                                    double pxn9 = stack_curr.get(sx + 1, sy - 1);
                                    double pxn10 = stack_curr.get(sx + 1, sy + 1);
                                    if (pxn3 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn4 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn8 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn9 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn10 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    }
                                }
                            }
                            // The right column, x=sXF-1, tests only the neighbours at x and x-1.
                            for (int sy = 1, sx = sXF - 1; sy < sYF - 1; sy++) {
                                if (stack_curr.get(sx, sy) == 255) {
                                    double pxn3 = stack_curr.get(sx, sy - 1);
                                    double pxn4 = stack_curr.get(sx, sy + 1);
                                    double pxn5 = stack_curr.get(sx - 1, sy);
                                    double pxn6 = stack_curr.get(sx - 1, sy - 1);
                                    double pxn7 = stack_curr.get(sx - 1, sy + 1);

                                    if (pxn3 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn4 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn5 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn6 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn7 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    }
                                }
                            }
                            // The top row, y=0, tests only the neighbours at y and y+1.
                            for (int sx = 1, sy = 0; sx < sXF - 1; sx++) {
                                if (stack_curr.get(sx, sy) == 255) {
                                    double pxn4 = stack_curr.get(sx, sy + 1);
                                    double pxn5 = stack_curr.get(sx - 1, sy);
                                    double pxn7 = stack_curr.get(sx - 1, sy + 1);
                                    double pxn8 = stack_curr.get(sx + 1, sy);
                                    double pxn10 = stack_curr.get(sx + 1, sy + 1);
                                    if (pxn4 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn5 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn8 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn7 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn10 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    }
                                }
                            }
                            // The bottom row, y=sYF-1, tests only the neighbours at y and y-1.
                            for (int sx = 1, sy = sYF - 1; sx < sXF - 1; sx++) {
                                if (stack_curr.get(sx, sy) == 255) {
                                    double pxn3 = stack_curr.get(sx, sy - 1);
                                    double pxn5 = stack_curr.get(sx - 1, sy);
                                    double pxn6 = stack_curr.get(sx - 1, sy - 1);
                                    double pxn8 = stack_curr.get(sx + 1, sy);
                                    double pxn9 = stack_curr.get(sx + 1, sy - 1);
                                    if (pxn3 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn5 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn8 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn6 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    } else if (pxn9 == p_n0) {
                                        stack_curr.set(sx, sy, p_n);
                                    }
                                }
                            }
                            // The layer just written becomes the one the next pass grows from, and
                            // the next pass gets a new label.
                            p_n0 = p_n;
                            p_n++;
                        }
                        // Scales back to the original size without interpolation, so the layer
                        // labels stay distinct from 0 and 255.
                        ImageProcessor stack_c = stack_curr.resize(szxF, szyF, false);
                        // Every pixel that is neither 0 nor 255 becomes 0. This turns the peeled
                        // layers into background, and any gray value present in the input is
                        // cleared too. With size 0 there are no passes, and this loop only
                        // binarizes the slice.
                        for (int i = 0; i < sumpxF; i++) {
                            double px1 = stack_c.get(i);
                            if (px1 == 0) {
                            } else if (px1 == 255) {
                            } else {
                                stack_c.set(i, 0);
                            }
                        }
                        // Replaces slice k with the new full-size processor. Each k is handed out
                        // once, so no two workers write the same slice.
                        stack.setProcessor(stack_c, k);
                    }
                }
            };
        }
    // Blocks until every worker has finished or returned on Escape, so the caller's updateAndDraw
    // sees the final stack.
    startAndJoin(threads);
    return imp;
    }

    private Thread[] newThreadArray() {
        // The worker count is the smaller of the CPU count and thread_num_, but at least 1. For
        // example, 8 CPUs with thread_num_=4 gives 4 threads.
        int n_cpus = Runtime.getRuntime().availableProcessors();
        if (n_cpus > thread_num_) {
            n_cpus = thread_num_;
        }
        if (n_cpus <= 0) {
            n_cpus = 1;
        }
        return new Thread[n_cpus];
    }
    /**
     * Starts every thread first and only then joins them all, so the workers run concurrently.
     */
    public static void startAndJoin(Thread[] threads)
    {
        for (int ithread = 0; ithread < threads.length; ++ithread)
        {
            threads[ithread].setPriority(Thread.NORM_PRIORITY);
            threads[ithread].start();
        }
        try {
            for (int ithread = 0; ithread < threads.length; ++ithread)
                threads[ithread].join();
        } catch (InterruptedException ie)
        {
            // An interruption while waiting is rethrown unchecked. Workers already started are not
            // stopped.
            throw new RuntimeException(ie);
        }
    }
}
