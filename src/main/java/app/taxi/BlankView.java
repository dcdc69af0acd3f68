/*
 * A view that draws nothing, redraws on each touch and returns true, so it takes every touch event
 * it receives.
 */
package app.taxi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BlankView extends View {

    @Override
    public void onDraw(Canvas canvas) {
    }

    public BlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();
        invalidate();
        
        super.onTouchEvent(event);
        return true;
    }
}
