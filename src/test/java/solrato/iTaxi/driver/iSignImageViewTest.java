/*
 * Draws a finger stroke on the signature pad with native graphics and checks the result pixel by
 * pixel. Method is set to 1, the pad is laid out 200 by 100, and a down, move and up along y = 50,
 * from x 20 to 180, are dispatched. Drawing into a bitmap must give two stored strokes, black on
 * the line at (140,50) and white away from it at (140,10).
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class iSignImageViewTest {
    @Test
    public void fingerStrokeIsDrawnIntoTheBitmap() {
        iSignImageView pad = new iSignImageView(RuntimeEnvironment.getApplication(), null);
        pad.Method = 1;
        pad.measure(200, 100);
        pad.layout(0, 0, 200, 100);

        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 180, 50, 0));

        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        // (140,50) lies on the part of the line from x 100 to 180, and (140,10) is 40 pixels above
        // it.
        assertEquals(2, pad.Strokers.size());
        assertEquals(Color.BLACK, bitmap.getPixel(140, 50));
        assertEquals(Color.WHITE, bitmap.getPixel(140, 10));
    }
}
