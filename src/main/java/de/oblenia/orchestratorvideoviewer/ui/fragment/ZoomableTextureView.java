package de.oblenia.orchestratorvideoviewer.ui.fragment;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * The video surface of a VideoFragment. Two fingers zoom into the picture, between its own size
 * and MAX_ZOOM times it, without moving its edges inside the video area. Every touch is also handed
 * on to the fragment, so its tap and double tap keep working.
 */
public class ZoomableTextureView extends TextureView {

    private static final float MAX_ZOOM = 4f;

    private VideoFragment videoFragment;
    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private float translateX;
    private float translateY;
    private int videoWidth;
    private int videoHeight;

    public ZoomableTextureView(Context context) {
        this(context, null);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setVideoFragment(VideoFragment videoFragment) {
        this.videoFragment = videoFragment;
    }

    /**
     * The size of the video area; the zoom is reset, as the old one was for another size.
     */
    public void updateVideoDimens(int height, int width) {
        // Height comes first in the arguments, before width.
        videoHeight = height;
        videoWidth = width;
        scale = 1f;
        translateX = 0f;
        translateY = 0f;
        applyTransform();
    }

    public float getScale() {
        return scale;
    }

    /**
     * Scales by factor around the focus point, within 1 and MAX_ZOOM, keeping the picture over the
     * whole video area.
     */
    void zoom(float factor, float focusX, float focusY) {
        // Example: scale 1, factor 2 and focus (100, 50) in a 400 by 200 area give scale 2 and
        // translation (-100, -50). The point under the fingers stays put.
        float newScale = Math.max(1f, Math.min(MAX_ZOOM, scale * factor));
        // Taken from the clamped scale, so at either limit applied is 1 and nothing moves.
        float applied = newScale / scale;
        translateX = focusX - (focusX - translateX) * applied;
        translateY = focusY - (focusY - translateY) * applied;
        scale = newScale;
        // Translation stays between size*(1-scale) and 0, here -400..0 and -200..0. With zero
        // dimensions it is always 0, so the zoom then pivots at the top left.
        translateX = Math.min(0f, Math.max(videoWidth - videoWidth * scale, translateX));
        translateY = Math.min(0f, Math.max(videoHeight - videoHeight * scale, translateY));
        applyTransform();
    }

    private void applyTransform() {
        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        setTransform(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (videoFragment != null) {
            videoFragment.onTouch(this, event);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
