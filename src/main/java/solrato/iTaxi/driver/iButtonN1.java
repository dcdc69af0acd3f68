package solrato.iTaxi.driver;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import solrato.iTaxi.R;

/**
 * Button of the bottom bars and menus: an icon over a caption, drawn in onDraw. buttonId is the
 * code its click acts on (-1: none); a layout may set it with app:buttonId and the caption with
 * android:text. Callers change iconResId or pressed and then call invalidate(); icon 0 with an
 * empty caption is an empty slot. pressed marks a button whose action was sent and not yet
 * answered.
 */
public class iButtonN1 extends View {

    public int iconResId;
    public int buttonId;
    public boolean pressed;
    public String text = "";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public iButtonN1(Context context) {
        this(context, null);
    }

    public iButtonN1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public iButtonN1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.iButtonN1);
        buttonId = a.getInt(R.styleable.iButtonN1_buttonId, -1);
        if (a.getText(R.styleable.iButtonN1_android_text) != null)
            text = a.getText(R.styleable.iButtonN1_android_text).toString();
        a.recycle();
        setClickable(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String caption) {
        text = caption == null ? "" : caption;
        invalidate();
    }

    public void setIconAndText(int icon, String caption) {
        iconResId = icon;
        setText(caption);
    }

    public void markPressed() {
        pressed = true;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (iconResId == 0 && text.length() == 0)
            return;
        paint.setColor(!isEnabled() ? 0xFFBDBDBD : (pressed || isPressed()) ? 0xFFE65100 : 0xFF37474F);
        canvas.drawRect(2, 2, w - 2, h - 2, paint);

        float textY = h / 2f;     // centre line of the caption
        if (iconResId != 0) {
            Drawable icon = ContextCompat.getDrawable(getContext(), iconResId);
            int size = Math.min(w, text.length() == 0 ? h * 3 / 4 : h / 2);
            int top = text.length() == 0 ? (h - size) / 2 : h / 10;
            icon.setBounds((w - size) / 2, top, (w + size) / 2, top + size);
            icon.draw(canvas);
            textY = (top + size + h) / 2f;
        }
        paint.setColor(isEnabled() ? 0xFFFFFFFF : 0xFF616161);
        paint.setTextSize(iconResId != 0 ? h / 5f : h / 3f);
        canvas.drawText(text, w / 2f, textY - (paint.ascent() + paint.descent()) / 2f, paint);
    }
}
