/*
 * Checks DirectDialUi's drawing helpers through DialScreen, an empty subclass that Robolectric
 * builds and sets up as an activity. For the two-letter key "ab", drawLayout and drawBlock return
 * null and add nothing. For "abc", drawLayout adds a row of two captions to the container, and
 * drawBlock adds an icon view above a caption to the grid, grey when the icon file cannot be read.
 */
package com.cydaDex.bjSip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DirectDialUiTest {
    /** A dial screen of the app's kind: the caller of the helpers. */
    public static class DialScreen extends DirectDialUi {
    }

    /**
     * Created anew for each test, because JUnit makes a new instance of the test class for every
     * test method.
     */
    private final DialScreen screen = Robolectric.buildActivity(DialScreen.class).setup().get();

    @Test
    public void drawLayoutAddsALabelRowOnlyForKeysLongerThanTwo() {
        assertTrue(screen.getUiParams("WIDTH") > 0 && screen.getUiParams("HEIGHT") > 0);
        // DEPTH reads 0 on a fresh screen, while WIDTH and HEIGHT are positive.
        assertEquals(0, screen.getUiParams("DEPTH"));

        LinearLayout cover = new LinearLayout(screen);
        assertNull(screen.drawLayout(cover, "ab", "門口", "一樓"));
        assertEquals(0, cover.getChildCount());
        LinearLayout row = screen.drawLayout(cover, "abc", "門口", "一樓");
        assertEquals(row, cover.getChildAt(0));
        assertEquals("門口", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("一樓", ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void drawBlockShowsTheIconOverItsCaptionAndGreyWithoutOne() throws Exception {
        // A real 4x4 PNG on disk, so that drawBlock's load yields an actual bitmap.
        File icon = Files.createTempFile("icon", ".png").toFile();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GridLayout grid = new GridLayout(screen);
        assertNull(screen.drawBlock(grid, "ab", "門口", "一樓", icon.getPath()));

        LinearLayout block = screen.drawBlock(grid, "abc", "門口", "一樓", icon.getPath());
        assertNotNull(((BitmapDrawable) ((ImageView) block.getChildAt(0)).getDrawable()).getBitmap());
        assertEquals("一樓", ((TextView) block.getChildAt(1)).getText().toString());

        // This path names no file, so the block falls back to a plain view with the grey colour
        // checked below.
        LinearLayout plain = screen.drawBlock(grid, "abc", "門口", "二樓", icon.getPath() + ".missing");
        ImageView empty = (ImageView) plain.getChildAt(0);
        assertEquals(0xFF55565A, ((ColorDrawable) empty.getBackground()).getColor());
        // Two, because the "ab" call added nothing and each "abc" call added one block.
        assertEquals(2, grid.getChildCount());
    }
}
