package fyi.gh0st.wallet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The wallet logo, animated: the eyes smile and blink, a highlight band sweeps across the mark
 * on arrival, and the accelerometer adds a small parallax shift to the eyes. When animators are
 * disabled it falls back to the static image.
 */
public final class LandingLogo extends ImageView implements SensorEventListener {

    /** The eye regions in the mark bitmap (source pixel coordinates). */
    public static final Rect LEFT = new Rect(217, 221, 249, 241);
    public static final Rect RIGHT = new Rect(271, 221, 299, 241);

    public static Bitmap still;
    /** The mark with both eye regions cleared. */
    public static Bitmap faceless;
    /** A color-shifted copy of {@link #faceless}, revealed through the band. */
    public static Bitmap illuminated;

    public final long arrival;
    public final SensorManager sensors;
    public final Sensor tilt;
    public boolean active;
    public boolean calibrated;
    /** Parallax state: the calibration reading and the current offset, in source pixels. */
    public float originX, originY, dx, dy;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Matrix lightPosition = new Matrix();
    public final RectF destination = new RectF();
    public LinearGradient band;
    /** Redraws the view when the next animation beat is due. */
    public final Runnable wake = new Runnable() {
        @Override public void run() {
            invalidate();
        }
    };

    public LandingLogo(Context context, long startUptime) {
        super(context);
        // Compared against SystemClock.uptimeMillis, so this must be in the same time base.
        arrival = startUptime;
        // The bitmaps are static and built once; every later instance reuses them.
        if (still == null) {
            still = ((BitmapDrawable) context.getDrawable(R.drawable.wallet_logo)).getBitmap();
            faceless = still.copy(Bitmap.Config.ARGB_8888, true);
            Canvas faceCanvas = new Canvas(faceless);
            Paint cut = new Paint();
            cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            faceCanvas.drawRect(LEFT, cut);
            faceCanvas.drawRect(RIGHT, cut);
        }
        setImageBitmap(still);
        setScaleType(ScaleType.FIT_CENTER);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        tilt = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        sync();
    }

    @Override public final void onDetachedFromWindow() {
        setActive(false);
        super.onDetachedFromWindow();
    }

    @Override public final void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (isVisible) {
            sync();
        } else {
            setActive(false);
        }
    }

    @Override public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        sync();
    }

    public final void sync() {
        setActive(isAttachedToWindow() && hasWindowFocus() && isShown()
                && getWindowVisibility() == VISIBLE && ValueAnimator.areAnimatorsEnabled());
    }

    public final void setActive(boolean on) {
        // Returns early on an unchanged state, so repeated sync calls never register the listener
        // twice.
        if (on == active) return;
        active = on;
        // Recalibrating on every change makes the rest position the reading taken when the logo
        // becomes active.
        calibrated = false;
        dx = dy = 0; // start centered
        if (on) {
            if (tilt != null) sensors.registerListener(this, tilt, SensorManager.SENSOR_DELAY_UI);
        } else {
            if (sensors != null) sensors.unregisterListener(this);
            removeCallbacks(wake);
        }
        invalidate();
    }

    @Override public final void onSensorChanged(SensorEvent event) {
        // Discards readings that are still delivered after the listener was unregistered.
        if (!active) return;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            setActive(false);
            return;
        }
        // Remap the accelerometer reading to the current display rotation; the first reading
        // becomes the rest position.
        float natX = event.values[0], natY = event.values[1];
        // Axes are swapped or negated so the parallax follows the screen, not the device's natural
        // orientation.
        switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:  natX = -event.values[1]; natY =  event.values[0]; break;
            case Surface.ROTATION_180: natX = -event.values[0]; natY = -event.values[1]; break;
            case Surface.ROTATION_270: natX =  event.values[1]; natY = -event.values[0]; break;
        }
        if (!calibrated) {
            originX = natX; originY = natY;
            calibrated = true;
            return;
        }
        // Clamp the target offset and low-pass towards it.
        float targetX = Math.max(-6f, Math.min(6f, (originX - natX) * 1.7f));
        float targetY = Math.max(-3f, Math.min(3f, (natY - originY) * 1.15f));
        // Each reading moves 24% of the way to the target, smoothing sensor jitter.
        float nextX = dx + (targetX - dx) * 0.24f;
        float nextY = dy + (targetY - dy) * 0.24f;
        // Small deadband keeps a still hand from redrawing frames.
        if (Math.abs(nextX - dx) + Math.abs(nextY - dy) > 0.035f) {
            dx = nextX;
            dy = nextY;
            invalidate();
        }
    }

    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override public final void onDraw(Canvas canvas) {
        if (!active || !ValueAnimator.areAnimatorsEnabled()) {
            // Animators turned off while drawing stop the sensor and fall back to the still image.
            if (active) setActive(false);
            super.onDraw(canvas);
            return;
        }
        // Timeline: the band sweeps during 140..1050 ms, the eyes smile during 190..1170 ms,
        // and the right eye blinks for 300 ms first at 1020 ms, then every 11200 ms from 9400 ms.
        long t = Math.max(0, SystemClock.uptimeMillis() - arrival);
        // Before 9400 ms loopT is t - 1020, so the first blink runs 1020..1320 ms; after that it
        // repeats, e.g. t = 20600 gives loopT 0 and a new blink.
        long loopT = t >= 9400 ? (t - 9400) % 11200 : t - 1020;
        boolean blinking = loopT >= 0 && loopT < 300;
        float blinkClose = blinking
                ? 1f - (float) Math.pow(Math.sin(Math.PI * loopT / 300), 2) * 0.91f : 1f;
        float smile = t >= 190 && t < 1170
                ? (float) Math.pow(Math.sin(Math.PI * (t - 190) / 980), 2) : 0f;
        boolean sweeping = t >= 140 && t < 1050;
        // Each draw drops the pending wake so repeated draws never stack several timers.
        removeCallbacks(wake);
        // While nothing moves, sleep until the next blink instead of drawing every frame.
        long wakeIn = t >= 1360 && (t < 9400 || loopT >= 300)
                ? (t < 9400 ? 9400 - t : 11200 - loopT) : 0;
        // From 1360 ms, with no blink running, this sleeps until the next blink: t = 2000 waits
        // 7400 ms, and loopT = 500 waits 10700 ms. Before 1360 ms it redraws every frame.
        if (wakeIn > 0) postDelayed(wake, wakeIn);
        else postInvalidateOnAnimation();
        if (!sweeping && blinkClose == 1f && smile == 0f && Math.abs(dx) + Math.abs(dy) < 0.05f) {
            super.onDraw(canvas); // nothing animating: the plain still image
            return;
        }
        Bitmap mark = ((BitmapDrawable) getDrawable()).getBitmap();
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // Drawing in bitmap pixel coordinates lets LEFT and RIGHT be used directly as positions.
        canvas.concat(getImageMatrix()); // the ImageView's own fit-center mapping, replicated
        destination.set(0, 0, mark.getWidth(), mark.getHeight());
        // Eyes are cut out of this layer and redrawn from the intact mark, so a shifted eye never
        // leaves a duplicate behind.
        canvas.drawBitmap(faceless, null, destination, paint);
        if (sweeping) drawBand(canvas, t);
        eye(canvas, mark, LEFT, 1f, smile);
        eye(canvas, mark, RIGHT, blinkClose, smile);
        canvas.restore();
    }

    /** Sweeps a diagonal highlight band across the mark. */
    private void drawBand(Canvas canvas, long t) {
        // Runs from 0 to 1 over the 910 ms sweep.
        float progress = (t - 140) / 910f;
        if (band == null) {
            if (illuminated == null) {
                illuminated = Bitmap.createBitmap(faceless.getWidth(), faceless.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Paint boost = new Paint(Paint.FILTER_BITMAP_FLAG);
                boost.setColorFilter(new ColorMatrixColorFilter(new float[] {
                        1.08f, 0, 0, 0, 0,
                        0.33f, 1f, 0, 0, 0,
                        0.5f, 0, 1f, 0, 0,
                        0, 0, 0, 1, 0 }));
                new Canvas(illuminated).drawBitmap(faceless, null,
                        new Rect(0, 0, faceless.getWidth(), faceless.getHeight()), boost);
            }
            // Transparent-opaque-transparent ramp that masks the illuminated copy.
            band = new LinearGradient(0, 0, 100, 45,
                    new int[]{ 0x00000000, 0xFFFFFFFF, 0x00000000 },
                    null, Shader.TileMode.CLAMP);
            // DST_IN keeps the illuminated copy only where the band is opaque.
            shine.setShader(new ComposeShader(
                    new BitmapShader(illuminated, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
                    band, PorterDuff.Mode.DST_IN));
        }
        // Over the sweep the band travels from x = -135 to 765 in source pixels, across the whole
        // mark.
        lightPosition.setTranslate(-135 + progress * 900, 0);
        band.setLocalMatrix(lightPosition);
        canvas.drawRect(0, 0, faceless.getWidth(), faceless.getHeight(), shine);
    }

    /** Draws one eye region scaled vertically by aperture (open = 1), shifted by the parallax
     * offset and moved right and up by the smile. */
    public final void eye(Canvas canvas, Bitmap mark, Rect source, float aperture, float smile) {
        float shiftX = dx + 4f * smile;
        // Aperture scales around the region's center, so a blink closes towards its middle line.
        float slit = dy + source.exactCenterY() - 2f * smile;
        float halfHeight = source.height() * 0.5f * aperture;
        destination.set(source.left + shiftX, slit - halfHeight,
                source.right + shiftX, slit + halfHeight);
        canvas.drawBitmap(mark, source, destination, paint);
    }
}
