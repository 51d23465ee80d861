/*
 * Draws nothing until setWait(true) is called. It then fills the whole view with translucent black
 * and centres the stamp icon, which the constructor decodes once. setWait calls invalidate, so
 * each toggle redraws and shows or hides the overlay.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.garretra.cameraautotimestamp.R;

/**
 * The overlay a watcher service shows while it stamps a photo: the stamp icon on a dimmed square.
 */
public class OverlayView extends View {
    private Bitmap icon;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean wait;

    public OverlayView(Context context) {
        super(context);
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stamp);
    }

    public void setWait(boolean wait) {
        this.wait = wait;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!wait) {
            return;
        }
        // An alpha of 160 out of 255 darkens what lies beneath by about 63 percent while leaving
        // it visible.
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // For example, a 200-pixel-wide view and a 48-pixel icon give a left of (200 - 48) / 2 =
        // 76.
        canvas.drawBitmap(icon, (getWidth() - icon.getWidth()) / 2f, (getHeight() - icon.getHeight()) / 2f, null);
    }
}
