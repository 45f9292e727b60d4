package com.zalbevo.smartstream.ui.drawer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The drawer indicator: three bars (parameter 0) that turn into a back arrow (parameter 1) while
 * the drawer slides. After setFlip(true) the turn runs the other way, so closing the drawer keeps
 * the direction of the opening turn.
 */
public class DrawerArrowDrawable extends Drawable {

    private static final float SIZE_DP = 24f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private float parameter;
    private boolean flip;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        // For example, 24 dp at density 2 gives 48 px with a 4 px stroke.
        size = Math.round(SIZE_DP * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2f * density);
        paint.setColor(0xFFFFFFFF);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * @param parameter 0 draws the bars, 1 the arrow, values between a mix of both
     */
    public void setParameter(float parameter) {
        // Out-of-range values are clamped, so 1.3 draws the full arrow and -0.2 the bars.
        this.parameter = Math.max(0f, Math.min(1f, parameter));
        invalidateSelf();
    }

    public float getParameter() {
        return parameter;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        invalidateSelf();
    }

    public boolean isFlipped() {
        return flip;
    }

    /**
     * The angle the sign is turned by: 0 for the bars, 180 for the arrow, negative once flipped.
     */
    public float getRotation() {
        // Half way, 0.5 turns the sign by 90 degrees, or by -90 once flipped. At the end, 180 and
        // -180 give the same picture; only the direction of the turn differs.
        return (flip ? -180f : 180f) * parameter;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width() * 0.75f;
        float half = w / 2f;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        float p = parameter;
        // With 48 px bounds: w is 36, half 18, gap 12 and head 12.6. The outer bars sit 12 px
        // above and below the middle one.
        float gap = w / 3f;

        canvas.save();
        canvas.rotate(getRotation(), cx, cy);
        // The middle bar is the arrow's shaft; the outer bars turn into the two halves of the head,
        // which meet the shaft at its right end (the arrow points left once turned by 180).
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
        float head = half * 0.7f;
        for (int side = -1; side <= 1; side += 2) {
            // At p 0 each outer bar runs level from cx-18 to cx+18. At p 1 it starts at cx+5.4,
            // 12.6 px off the middle, and ends on the shaft's tip at cy.
            float startX = cx - half + p * (w - head);
            float startY = cy + side * (gap + p * (head - gap));
            float stopY = cy + side * gap * (1f - p);
            canvas.drawLine(startX, startY, cx + half, stopY, paint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Antialiased strokes on an empty background leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
