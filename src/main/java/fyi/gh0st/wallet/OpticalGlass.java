package fyi.gh0st.wallet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RuntimeShader;
import android.view.View;

/**
 * The glass painter of GlassLens and WalletGlass on API 33+ with a hardware canvas: an AGSL shader
 * fills a rounded panel, amber (tint 1), clear white (tint 0) or as the page gradient (tint -1), lit
 * near the light point. A shader the device rejects throws IllegalArgumentException, on which the
 * callers fall back to their painted glass.
 */
public final class OpticalGlass {
    public static final String SHADER = "uniform float2 size; uniform float radius; uniform float tint;"
            + "uniform float2 light; uniform float density;"
            + "float4 main(float2 p) {"
            + "  float2 q = abs(p - size * .5) - size * .5 + radius;"
            + "  float edge = length(max(q, 0.)) + min(max(q.x, q.y), 0.) - radius;"
            + "  float cover = clamp(.5 - edge, 0., 1.);"
            + "  float glow = tint < -.5 ? 0. : .25 * exp(-distance(p, light) / (90. * density));"
            + "  float3 page = mix(float3(.98, .96, .93), float3(.89, .93, .94), (p.x / size.x + p.y / size.y) * .5);"
            + "  float3 color = tint > .5 ? float3(.98, .81, .48) : tint < -.5 ? page : float3(1.);"
            + "  float alpha = (tint > .5 ? .96 : tint < -.5 ? 1. : .55) * cover;"
            + "  return float4(min(color + glow, 1.) * alpha, alpha);"
            + "}";
    public final RuntimeShader shader = new RuntimeShader(SHADER);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paints bounds with corner radius px. backdrop and host are the views behind and holding the
     * glass; this plain glass does not sample them. The light point is relative to bounds.
     */
    public void paint(Canvas canvas, Rect bounds, View backdrop, View host, float radius, float tint,
            float density, float lightX, float lightY) {
        shader.setFloatUniform("size", bounds.width(), bounds.height());
        shader.setFloatUniform("radius", Math.min(radius, Math.min(bounds.width(), bounds.height()) / 2f));
        shader.setFloatUniform("tint", tint);
        shader.setFloatUniform("light", lightX, lightY);
        shader.setFloatUniform("density", density);
        paint.setShader(shader);
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.drawRect(0, 0, bounds.width(), bounds.height(), paint);
        canvas.restore();
    }
}
