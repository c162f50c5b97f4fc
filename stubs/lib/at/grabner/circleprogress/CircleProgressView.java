/*
 * A small stand-in for the CircleProgressView library (at.grabner.circleprogress), written from
 * the app's calls: a filled circle inside a rim, the value drawn as an arc over the rim from the
 * top, clockwise, as a share of maxValue, and optionally the value as text in the centre.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public interface OnAnimationStateChangedListener {
        void onAnimationStateChanged(AnimationState animationState);
    }

    private float value = 0;
    private float maxValue = 100;
    private TextMode textMode;
    private static final long FRAME_MS = 16;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable step;
    private OnAnimationStateChangedListener listener;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerContourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerContourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.TRANSPARENT);
        rimPaint.setColor(0xFFE0E0E0);
        rimPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(0xFF424242);
        barPaint.setStyle(Paint.Style.STROKE);
        innerContourPaint.setColor(0xFF9E9E9E);
        innerContourPaint.setStyle(Paint.Style.STROKE);
        outerContourPaint.setColor(0xFF9E9E9E);
        outerContourPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the value at once; a running setValueAnimated is cancelled and reports IDLE with this
     * value.
     */
    public void setValue(float value) {
        this.value = value;
        stopAnimation();
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public float getCurrentValue() {
        return value;
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setOnAnimationStateChangedListener(OnAnimationStateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the current value linearly to the target over duration ms of uptime, in steps posted
     * on the main looper (not ValueAnimator, which ends at once when the system scales animations
     * to zero). The listener hears ANIMATING at the start and IDLE at the end, when
     * getCurrentValue() equals the target.
     */
    public void setValueAnimated(final float target, final long duration) {
        stopAnimation();
        final float from = value;
        final long start = SystemClock.uptimeMillis();
        step = new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                if (elapsed >= duration) {
                    value = target;
                    step = null;
                    invalidate();
                    notifyState(AnimationState.IDLE);
                } else {
                    value = from + (target - from) * elapsed / duration;
                    invalidate();
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        };
        notifyState(AnimationState.ANIMATING);
        handler.postDelayed(step, FRAME_MS);
    }

    private void stopAnimation() {
        if (step == null) return;
        handler.removeCallbacks(step);
        step = null;
        notifyState(AnimationState.IDLE);
    }

    public void setFillCircleColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    public void setInnerContourColor(int color) {
        innerContourPaint.setColor(color);
        invalidate();
    }

    public void setOuterContourColor(int color) {
        outerContourPaint.setColor(color);
        invalidate();
    }

    private void notifyState(AnimationState state) {
        if (listener != null) listener.onAnimationStateChanged(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(w, h);
        if (diameter <= 0) return;
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        float rimWidth = diameter / 10;
        float outer = diameter / 2;
        // The rim and the arc are stroked along the middle of the ring.
        float middle = outer - rimWidth / 2;
        float inner = outer - rimWidth;

        canvas.drawCircle(cx, cy, inner, fillPaint);
        rimPaint.setStrokeWidth(rimWidth);
        canvas.drawCircle(cx, cy, middle, rimPaint);
        float fraction = maxValue > 0 ? Math.max(0, Math.min(1, value / maxValue)) : 0;
        barPaint.setStrokeWidth(rimWidth);
        rect.set(cx - middle, cy - middle, cx + middle, cy + middle);
        canvas.drawArc(rect, -90, 360 * fraction, false, barPaint);
        float contour = Math.max(1, rimWidth / 10);
        outerContourPaint.setStrokeWidth(contour);
        canvas.drawCircle(cx, cy, outer - contour / 2, outerContourPaint);
        innerContourPaint.setStrokeWidth(contour);
        canvas.drawCircle(cx, cy, inner + contour / 2, innerContourPaint);

        if (textMode == TextMode.VALUE) {
            textPaint.setTextSize(inner * 0.8f);
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(Math.round(value)), cx, baseline, textPaint);
        }
    }
}
