/*
 * Shows one drawable at (centerX, centerY), scaled by scale. Both values change only through
 * setScale and onMove, which clamp them and then post a redraw. Drags move the image and pinches
 * rescale it. A fling hands its velocity to a FlingAnimation, which an Animator thread runs while
 * the view is attached. Each draw leaves at most one permit in drawDone, so a caller of
 * waitForDraw can wait for a frame.
 */
package io.elvador.flirgwapp.ui.gestureImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * An ImageView whose image pans on a drag, zooms on a pinch between minFit and maxFit times the
 * scale at which the whole image fits, and keeps moving after a fling (FlingAnimation run by an
 * Animator).
 */
public class GestureImageView extends ImageView implements FlingAnimationListener {

    /**
     * Starts with no permits, so waitForDraw returns at once only if a draw has happened since its
     * last successful acquire.
     */
    private final Semaphore drawDone = new Semaphore(0);
    private final FlingAnimation fling = new FlingAnimation();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private Animator animator;
    private GestureImageViewListener listener;

    private float minFitScale = 1f;
    private float maxFitScale = 1f;
    private float startingFitScale = 1f;
    private float fitScale;
    /**
     * -1 means there is no fit scale yet: setScale and clampPosition do nothing, and onDraw draws
     * nothing, until onSizeChanged sets a real value.
     */
    private float scale = -1f;
    // centre of the image in view coordinates
    private float centerX;
    private float centerY;

    public GestureImageView(Context context) {
        super(context);
        fling.setListener(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (animator != null) {
                    animator.cancel();
                }
                if (listener != null) {
                    listener.onTouch(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // This is skipped during a pinch so that two fingers don't also pan. The distances
                // are old position minus new, hence the sign change to move with the finger.
                if (!scaleDetector.isInProgress()) {
                    onMove(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (animator != null && !scaleDetector.isInProgress()) {
                    fling.setVelocityX(velocityX);
                    fling.setVelocityY(velocityY);
                    animator.play(fling);
                }
                return true;
            }
        });
    }

    /**
     * Both are multiples of fitScale and take effect at the next setScale, e.g. on a pinch or a
     * size change.
     */
    public void setFitScale(float minFit, float maxFit) {
        minFitScale = minFit;
        maxFitScale = maxFit;
    }

    public void setStartingFitScale(float startingFit) {
        startingFitScale = startingFit;
    }

    public void setGestureImageViewListener(GestureImageViewListener listener) {
        this.listener = listener;
    }

    /** Called from the animator thread to draw the next frame. */
    public void redraw() {
        postInvalidate();
    }

    /** Waits until a draw has completed since the last wait; false on timeout. */
    public boolean waitForDraw(long timeout) throws InterruptedException {
        return drawDone.tryAcquire(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new thread is made for each attach; as a daemon it never keeps the JVM alive by
        // itself.
        animator = new Animator(this, "GestureImageViewAnimator");
        animator.setDaemon(true);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.finish();
        animator = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Drawable drawable = getDrawable();
        // A drawable with no intrinsic size (zero or negative) gives no fit scale, so scale keeps
        // its old value.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // E.g. a 1000×500 view and a 2000×2000 image give min(0.5, 0.25) = 0.25, so the image fits
        // by its height.
        fitScale = Math.min((float) w / drawable.getIntrinsicWidth(), (float) h / drawable.getIntrinsicHeight());
        centerX = w / 2f;
        centerY = h / 2f;
        // Assigned directly so that it is no longer negative; setScale then clamps and reports it.
        // Every size change recentres the image and resets the zoom.
        scale = fitScale * startingFitScale;
        setScale(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so isInProgress is current when the gesture
        // callbacks test it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Also the FlingAnimationListener callback. postInvalidate works from any thread, so a move
     * reported off the UI thread still redraws.
     */
    @Override
    public void onMove(float dX, float dY) {
        centerX += dX;
        centerY += dY;
        clampPosition();
        postInvalidate();
    }

    @Override
    public void onComplete() {
    }

    private void setScale(float newScale) {
        if (scale < 0) {
            return;
        }
        // E.g. fitScale 0.25, minFit 1 and maxFit 4 allow 0.25 to 1.0, so a pinch asking for 1.5
        // gets 1.0.
        scale = Math.max(minFitScale * fitScale, Math.min(maxFitScale * fitScale, newScale));
        clampPosition();
        if (listener != null) {
            listener.onScale(scale);
        }
        postInvalidate();
    }

    /** An image smaller than the view stays centred; a larger one may not leave a gap at an edge. */
    private void clampPosition() {
        Drawable drawable = getDrawable();
        if (drawable == null || scale < 0) {
            return;
        }
        centerX = clamp(centerX, getWidth(), drawable.getIntrinsicWidth() * scale);
        centerY = clamp(centerY, getHeight(), drawable.getIntrinsicHeight() * scale);
        if (listener != null) {
            listener.onPosition(centerX, centerY);
        }
    }

    private static float clamp(float center, int viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return viewSize / 2f;
        }
        // E.g. a 1000 px view and a 3000 px image allow centres from -500 to 1500. A centre of
        // 2000 becomes 1500, which puts the image's left edge at 0.
        return Math.max(viewSize - imageSize / 2f, Math.min(imageSize / 2f, center));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && scale > 0) {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.scale(scale, scale);
            // Bounds are centred on the translated origin; w - w/2 keeps odd sizes whole, e.g. w =
            // 5 gives -2 to 3.
            drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
            drawable.draw(canvas);
            canvas.restore();
        }
        // A permit is released even when nothing was drawn; the check caps the permits at one.
        if (drawDone.availablePermits() == 0) {
            drawDone.release();
        }
    }
}
