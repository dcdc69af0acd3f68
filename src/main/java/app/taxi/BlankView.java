package app.taxi;

import android.graphics.Canvas;
import android.view.MotionEvent;

import views.CustomViewBase;

/**
 * Draws nothing. Its only job is to take touches.
 */
public class BlankView extends CustomViewBase {

    @Override
    public void onDraw(Canvas canvas) {
    }

    protected BlankView() {
        super(null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();
        invalidate();
        
        super.onTouchEvent(event);
        // Always returns true, so every touch is consumed here and never reaches views behind it.
        return true;
    }
}
