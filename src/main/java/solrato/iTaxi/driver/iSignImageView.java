package solrato.iTaxi.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Signature pad. Each finger move adds one segment to Strokers; with Method 1 the segment keeps
 * the finger pressure in Band (the pen is Band*10 wide, at least 4, as TUserSign draws it when it
 * saves the signature). StateText is shown while nothing is drawn.
 */
public class iSignImageView extends View {

    public static class SerStroke implements Serializable {
        public float x, y, ex, ey, Band;
    }

    public List<SerStroke> Strokers = new ArrayList<SerStroke>();
    public int Method;
    public String StateText = "";

    private float lastX, lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public iSignImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_UP) {
            SerStroke s = new SerStroke();
            s.x = lastX;
            s.y = lastY;
            s.ex = event.getX();
            s.ey = event.getY();
            s.Band = Method == 1 ? event.getPressure() : 0;
            Strokers.add(s);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (Strokers.size() == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(getHeight() / 8f);
            canvas.drawText(StateText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        paint.setColor(Color.BLACK);
        for (SerStroke s : Strokers) {
            paint.setStrokeWidth(Math.max(4, s.Band * 10));
            canvas.drawLine(s.x, s.y, s.ex, s.ey, paint);
        }
    }

    /** A new JPEG file for the signature, in the app's pictures folder. */
    public File CreateSignFile() throws IOException {
        return File.createTempFile("sign_", ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }
}
