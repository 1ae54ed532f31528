// Stand-in for ImageViewTouch (it.sephiroth.android.library.imagezoom): an ImageView that fits
// its image to the view, zooms with a pinch and pans a zoomed image with a drag.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
    /**
     * The maximum zoom is fixed here, where the library works it out from the image and view
     * sizes.
     */
    private static final float MAX_ZOOM = 4f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final Matrix fit = new Matrix();
    private boolean fitToScreen;
    private float minZoom = 1f;
    private float scale = 1f;
    private float panX, panY;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(minZoom, Math.min(MAX_ZOOM, scale * detector.getScaleFactor()));
                applyMatrix();
                return true;
            }
        });
        // There is no double-tap handling, though the library zooms on a double tap by default.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    // The pan isn't held within the image's edges as it is in the library.
                    panX -= distanceX;
                    panY -= distanceY;
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
        applyMatrix();
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    /**
     * This is always true, where the library's value follows setScrollEnabled.
     */
    public boolean getScrollEnabled() {
        return true;
    }

    public ScaleGestureDetector getScaleDetector() {
        return scaleDetector;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        panX = 0;
        panY = 0;
        applyMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    // The fitted image, centred (shrunk or, when fitting to screen, also enlarged), then zoomed
    // about the view's centre and panned.
    private void applyMatrix() {
        Drawable image = getDrawable();
        if (image == null || getWidth() == 0 || image.getIntrinsicWidth() <= 0) {
            return;
        }
        RectF from = new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        RectF to = new RectF(0, 0, getWidth(), getHeight());
        if (!fitToScreen && from.width() <= to.width() && from.height() <= to.height()) {
            fit.setTranslate((to.width() - from.width()) / 2, (to.height() - from.height()) / 2);
        } else {
            fit.setRectToRect(from, to, Matrix.ScaleToFit.CENTER);
        }
        Matrix matrix = new Matrix(fit);
        matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        matrix.postTranslate(panX, panY);
        setImageMatrix(matrix);
    }
}
