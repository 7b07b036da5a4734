/*
 * Paints a frosted glass panel as a Drawable in one of two ways. On API 33 and later with a
 * hardware-accelerated canvas it uses OpticalGlass; otherwise it stacks layered gradient paints.
 * onBoundsChange builds every shader and both paths in local coordinates sized to the bounds, and
 * draw replays them after moving to the bounds origin. Once OpticalGlass throws
 * IllegalArgumentException, shaderUnavailable stays set and later draws use the painted layers.
 * setColorFilter gives all six paints the same filter, and setAlpha sets all six, with the rim's
 * alpha scaled.
 */
package fyi.gh0st.wallet;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;

/** Shader optics on API 33+ with hardware acceleration, painted gradient glass otherwise. */
public final class WalletGlass extends Drawable {
    public final Paint base = new Paint();
    public final Paint amber = new Paint();
    public final Paint mist = new Paint();
    public final Paint ribbon = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path fold = new Path(), edge = new Path();
    public final Paint lowerFold = new Paint(Paint.ANTI_ALIAS_FLAG);
    public OpticalGlass optics;
    /**
     * Set by the first IllegalArgumentException from OpticalGlass so draw stops retrying it;
     * nothing here clears it again.
     */
    public boolean shaderUnavailable;

    @Override public void onBoundsChange(Rect bounds) {
        float w = bounds.width(), h = bounds.height();
        // Empty bounds keep the shaders and paths from the last non-empty size.
        if (w <= 0 || h <= 0) return;
        base.setShader(new LinearGradient(0, 0, w, h, 0xFFFAF5ED,
                0xFFE2EDF0, Shader.TileMode.CLAMP));
        amber.setShader(new RadialGradient(w * .98f, h * .28f, w * .89f,
                0xAAF0CFA1, 0x00EBAB51, Shader.TileMode.CLAMP));
        mist.setShader(new RadialGradient(w * .06f, h * .82f, w * 1.15f,
                0xB1A8CED0, 0x0095C6C2, Shader.TileMode.CLAMP));
        edge.reset();
        // The edge curve starts and ends outside the bounds (x from 1.28w down to -0.22w), so the
        // ribbon crosses the whole panel.
        edge.moveTo(w * 1.28f, h * .07f);
        edge.cubicTo(w * 1.38f, h * .47f, w * .40f, h * .21f, -w * .22f, h * .62f);
        // fold copies edge and closes it with a return curve to the start point, giving the filled
        // ribbon, while the rim strokes only the open edge.
        fold.set(edge);
        fold.cubicTo(w * .56f, h * .26f, w * 1.40f, h * .52f, w * 1.28f, h * .07f);
        fold.close();
        ribbon.setShader(new LinearGradient(0, h * .60f, w, h * .26f,
                0x45FFFFFF, 0x91FFFFFF, Shader.TileMode.CLAMP));
        lowerFold.setStyle(Paint.Style.STROKE);
        lowerFold.setStrokeWidth(w * .09f);
        lowerFold.setShader(new LinearGradient(0, h * .78f, w, h * .92f,
                new int[]{0x15FFFFFF, 0x9AFFFFFF, 0x4DFFFFFF}, null,
                Shader.TileMode.CLAMP));
        rim.setStyle(Paint.Style.STROKE);
        // One pixel at minimum; for example, a width of 820 gives a 2 px rim.
        rim.setStrokeWidth(Math.max(1f, w / 410f));
        // The rim's 0xB8 alpha is scaled by the drawable's alpha, which base also holds.
        rim.setColor(0xFFFFFF);
        rim.setAlpha(0xB8 * base.getAlpha() / 255);
    }

    @Override public void draw(Canvas c) {
        // OpticalGlass is created on first use, and an IllegalArgumentException from creating or
        // painting it falls through to the painted layers in the same frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.isHardwareAccelerated() && !shaderUnavailable) {
            try {
                if (optics == null) optics = new OpticalGlass();
                optics.paint(c, getBounds(), null, null, 0f, -1f, 1f, 0f, 0f);
                return;
            } catch (IllegalArgumentException ignored) { shaderUnavailable = true; }
        }
        c.save();
        // Shaders and paths were built from (0,0), so the canvas moves to the bounds origin and
        // the outer restore undoes it.
        c.translate(getBounds().left, getBounds().top);
        int w = getBounds().width(), h = getBounds().height();
        // Layers go base, amber glow, mist glow, then the tilted lower fold, the ribbon fill and
        // its rim on top.
        c.drawRect(0, 0, w, h, base);
        c.drawRect(0, 0, w, h, amber);
        c.drawRect(0, 0, w, h, mist);
        c.save();
        // The inner save and restore keep the -24 degree tilt on the oval only, off the ribbon and
        // rim.
        c.rotate(-24f, w * .60f, h * .83f);
        c.drawOval(-w * .39f, h * .63f, w * 1.46f, h * 1.11f, lowerFold);
        c.restore();
        c.drawPath(fold, ribbon);
        c.drawPath(edge, rim);
        c.restore();
    }

    @Override public void setAlpha(int alpha) {
        base.setAlpha(alpha); amber.setAlpha(alpha); mist.setAlpha(alpha);
        // The rim keeps its 0xB8 ceiling scaled by the new alpha, the same formula onBoundsChange
        // uses.
        ribbon.setAlpha(alpha); lowerFold.setAlpha(alpha); rim.setAlpha(0xB8 * alpha / 255);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter cf) {
        base.setColorFilter(cf); amber.setColorFilter(cf); mist.setColorFilter(cf);
        ribbon.setColorFilter(cf); rim.setColorFilter(cf); lowerFold.setColorFilter(cf);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
