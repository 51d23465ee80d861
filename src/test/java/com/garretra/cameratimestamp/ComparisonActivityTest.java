/*
 * Checks the screen that shows one photo in full with a strip of thumbnails below it. The test
 * writes a blue original and a red stamped copy, then passes both paths in the photoPaths extra.
 * It tells which photo is shown by the colour of its centre pixel, since each JPEG is a single
 * colour. It checks that the first path is shown at first, that tapping a thumbnail shows that
 * photo and highlights its cell, and that each ACTION_UP on the screen toggles the strip.
 */
package com.garretra.cameratimestamp;

import static com.garretra.cameratimestamp.CameraListFixture.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;
import com.garretra.cameraautotimestamp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComparisonActivityTest {

    // the photo shown: blue or red
    private static int centreColour(ImageView view) {
        android.graphics.Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // JPEG coding shifts colours a little, so the channels are compared rather than matched
        // exactly: blue wins over red for the original and red for the copy.
        return Color.blue(pixel) > Color.red(pixel) ? Color.BLUE : Color.RED;
    }

    @Test
    public void showsTheSelectedPhotoAndTapsToggleTheStrip() throws Exception {
        installMediaStore();
        File original = addJpeg(new File(DCIM, "Camera"), "IMG_1.jpg", Color.BLUE, "2023:05:01 10:15:00");
        File stamped = addJpeg(new File(DCIM, "Camera_TS"), "IMG_1_ts.jpg", Color.RED, "2023:05:01 10:15:00");
        Intent intent = new Intent().putStringArrayListExtra("photoPaths",
                new ArrayList<>(Arrays.asList(original.getPath(), stamped.getPath())));
        ComparisonActivity comparison = Robolectric.buildActivity(ComparisonActivity.class, intent).setup().get();
        // The photos are decoded after setup, so the looper is idled before anything is read.
        idle();
        ImageView photo = comparison.findViewById(R.id.imageViewPhoto);
        Gallery strip = comparison.findViewById(R.id.galleryBurstShots);
        assertEquals(2, strip.getCount());
        assertEquals(Color.BLUE, centreColour(photo));
        SpinnerAdapter rows = strip.getAdapter();
        // Row 1 is drawn into row 0's view, so a recycled cell must load the second photo; the
        // image is the cell's first child.
        assertEquals(Color.RED, centreColour((ImageView) ((ViewGroup) rows.getView(1, rows.getView(0, null, strip), strip)).getChildAt(0)));

        View second = strip.getChildAt(1);
        strip.performItemClick(second, 1, 1);
        assertEquals(Color.RED, centreColour(photo));
        // The tapped thumbnail's background is set to this highlight colour.
        assertEquals(0xFF17BEF7, ((ColorDrawable) second.getBackground()).getColor());

        long now = SystemClock.uptimeMillis();
        // Each touch needs its own event object; two ACTION_UP events in a row hide the strip and
        // then show it again.
        comparison.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, strip.getVisibility());
        comparison.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, strip.getVisibility());
    }
}
