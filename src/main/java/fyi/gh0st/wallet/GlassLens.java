/*
 * Draws a rounded rectangle as glass. The finish picks the base gradient: 2 and 3 have their own
 * colours, and any other value gets translucent white. onBoundsChange precomputes the clip path,
 * an optional top reflection with its sheen gradient, and the inset rim outline. draw uses
 * OpticalGlass when the canvas allows it, and otherwise draws the plain gradient with the sheen.
 * The rim is always drawn last. The first IllegalArgumentException from the optics turns them off
 * for good on this instance.
 */
package fyi.gh0st.wallet;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

public final class GlassLens extends GradientDrawable {
  public final Path reflected = new Path();
  public final Path clip = new Path();
  public final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final RectF outline = new RectF();
  public final float radius;
  public final float density;
  public final float thickness;
  public final int finish;
  public final View backdrop;
  public OpticalGlass optics;
  public boolean shaderUnavailable;
  /**
   * A negative value means no hotspot has been set yet, so draw falls back to a default light
   * position.
   */
  public float hotX = -1;
  public float hotY = -1;

  public GlassLens(float radius, float density, int finish, View backdrop) {
    super(Orientation.TL_BR, finish == 2 ? new int[] {
          0xffffe6a8, 0xfff9c362, 0xffefab43, 0xffffd486
        } : finish == 3 ? new int[] {
          0xff373633, 0xff252824, 0xff1b1e1c, 0xff121513
        } : new int[] {
          0xcaffffff, 0x64fffcf4, 0x70f1f8fa, 0xaaffffff
        });
    this.radius = radius;
    this.density = density;
    this.finish = finish;
    this.backdrop = backdrop;
    // The rim is at least one pixel wide, and 1.8 pixels at density 2.
    thickness = Math.max(1, density * .9f);
    setCornerRadius(radius);
    rim.setStyle(Paint.Style.STROKE);
    rim.setStrokeWidth(thickness);
    setDither(true);
  }

  @Override
  public void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    if (bounds.isEmpty()) return;
    outline.set(bounds);
    clip.reset();
    clip.addRoundRect(outline, radius, radius, Path.Direction.CW);
    reflected.reset();
    // The reflection is drawn only on shapes taller than 49 rim widths, for example more than 88.2
    // pixels when the thickness is 1.8.
    if (bounds.height() > 49 * thickness) {
      reflected.moveTo(bounds.left, bounds.top);
      reflected.lineTo(bounds.right, bounds.top);
      reflected.lineTo(bounds.right, bounds.top + bounds.height() * .28f);
      reflected.cubicTo(bounds.left + bounds.width() * .68f,
          bounds.top + bounds.height() * .06f,
          bounds.left + bounds.width() * .33f,
          bounds.top + bounds.height() * .30f,
          bounds.left, bounds.top + bounds.height() * .4f);
      reflected.close();
      sheen.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right,
          bounds.top + bounds.height() * .25f, 0x14ffffff, 0x00ffffff,
          Shader.TileMode.CLAMP));
    }
    // The inset is half the stroke, so the centred rim stroke stays inside the bounds.
    outline.inset(thickness / 2, thickness / 2);
    rim.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
        new int[] {
          0xf2ffffff, 0xc8ffffff, 0x22777166, 0x94ffffff, 0x47736a5e
        },
        new float[] {0, .24f, .53f, .82f, 1}, Shader.TileMode.CLAMP));
  }

  @Override
  public void setHotspot(float x, float y) {
    super.setHotspot(x, y);
    hotX = x;
    hotY = y;
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    // Follows callbacks through any wrapping drawables until it reaches the hosting view, which
    // the optics need.
    Drawable.Callback owner = getCallback();
    while (owner instanceof Drawable) owner = ((Drawable) owner).getCallback();
    // Finish 3 always uses the plain gradient.
    boolean optical = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && canvas.isHardwareAccelerated()
        && finish != 3 && !shaderUnavailable
        && owner instanceof View;
    if (optical) {
      try {
        if (optics == null) optics = new OpticalGlass();
        Rect bounds = getBounds();
        // Finish 2 is passed as 1 and every other finish as 0. The default light sits 16% across
        // the width and 40% of the height above the top edge.
        optics.paint(canvas, bounds, backdrop, (View) owner, radius,
            finish == 2 ? 1 : 0, density,
            hotX < 0 ? bounds.width() * .16f : hotX,
            hotY < 0 ? -bounds.height() * .40f : hotY);
      } catch (IllegalArgumentException unsupported) {
        // Falls through to the plain drawing in this same frame, and shaderUnavailable skips the
        // optics in later frames.
        optical = false;
        shaderUnavailable = true;
      }
    }
    if (!optical) super.draw(canvas);
    if (!optical && !reflected.isEmpty()) {
      canvas.save();
      canvas.clipPath(clip);
      // The sheen and the rim follow the drawable's alpha. Only the rim also takes its colour
      // filter.
      sheen.setAlpha(getAlpha());
      canvas.drawPath(reflected, sheen);
      canvas.restore();
    }
    rim.setAlpha(getAlpha());
    rim.setColorFilter(getColorFilter());
    // The corner radius shrinks by half a stroke to match the inset outline.
    canvas.drawRoundRect(outline, radius - thickness / 2, radius - thickness / 2, rim);
  }
}
