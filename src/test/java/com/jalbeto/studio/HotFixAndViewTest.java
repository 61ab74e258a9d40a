/*
 * Checks two things under Robolectric. First, that Application, given a fake dex class loader,
 * leaves the loader's elements alone when no patch jar exists, and puts the patch ahead of them
 * once the jar exists. Second, that both ManipulateView classes report each move as an offset from
 * the touch-down point, not from the previous move.
 */
package com.jalbeto.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.jalbeto.studio.Util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HotFixAndViewTest {
    /** The shape of Android's dex class loader that HotFix reflects on. */
    static class PathList {
        /**
         * Starts with one app element. The first pass expects it untouched, so the second pass
         * begins from the same single element.
         */
        Object[] dexElements = {"app"};

        /**
         * Returns a marker naming the first file, so the assertion shows which jar went in and
         * that it sits before the app element.
         */
        Object[] makePathElements(List<File> files, File optimizedDirectory, List<IOException> suppressedExceptions) {
            return new String[]{"patch:" + files.get(0).getName()};
        }
    }

    static class DexClassLoader extends ClassLoader {
        final PathList pathList = new PathList();
    }

    @Test
    public void applicationLoadsDownloadedPatchAheadOfAppClasses() throws Exception {
        DexClassLoader loader = new DexClassLoader();
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        for (Object[] expected : new Object[][]{{"app"}, {"patch:path.jar", "app"}}) {
            if (expected.length > 1) {
                // createNewFile returns false if the file already exists, so this also proves the
                // first pass ran without it. An empty file is enough, because the fake never reads
                // it.
                assertTrue(new File(base.getExternalFilesDir(null), AppConfig.APP_TYPE + ".jar").createNewFile());
            }
            // Overriding getClassLoader points the patching at the fake loader, so the test can
            // read the result from loader.pathList.
            new Application() {
                @Override
                public ClassLoader getClassLoader() {
                    return loader;
                }
            }.attachBaseContext(base);
            assertArrayEquals(expected, loader.pathList.dexElements);
        }
    }

    @Test
    public void manipulateViewsReportEachMoveFromTouchDown() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> offsets = new ArrayList<>();
        com.jalbeto.studio.Util.ManipulateView view = new com.jalbeto.studio.Util.ManipulateView(context);
        view.setOnScaledListener((x, y, event) -> offsets.add(x + "," + y));
        com.jalbeto.studio.UtilView.ManipulateView copy = new com.jalbeto.studio.UtilView.ManipulateView(context);
        copy.setOnScaledListener((x, y, event) -> offsets.add(x + "," + y));
        for (View each : new View[]{view, copy}) {
            each.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
            each.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 40, 0));
            each.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 90, 80, 0));
        }
        // Down is at (100,50). The move to (130,40) gives 30,-10, and the move to (90,80) gives
        // -10,30, not the -40,40 a step from the previous move would give. The view's pair comes
        // first, then the copy's.
        assertArrayEquals(new String[]{"30.0,-10.0", "-10.0,30.0", "30.0,-10.0", "-10.0,30.0"}, offsets.toArray());
    }
}
