/*
 * Tints colors toward a theme overlay color by an amount that grows with a width measured against
 * display density, but only for colors whose opaque form equals one stored color. The Context
 * constructor reads the Material elevation overlay attributes and passes colorSurface into
 * scrimAlpha; scrimIfEnabled is the gated entry point and applyScrim does the blending.
 */
package app.ui.color;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ColorContrast {
   /**
    * 2 % of 255, rounded: the overlay is composited at alpha 5 out of 255.
    */
   private static final int OVERLAY_ALPHA = (int) Math.round(0.02 * 255);

   private final float density;
   private final boolean enabled;
   private final int overlayColor;
   private final int scrimAlpha;
   private final int tintColor;

   public ColorContrast(Context context) {
      this(MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false), MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0), MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0), MaterialColors.getColor(context, R.attr.colorSurface, 0), context.getResources().getDisplayMetrics().density);
   }

   public ColorContrast(boolean enabled, int tintColor, int overlayColor, int scrimAlpha, float density) {
      this.enabled = enabled;
      this.tintColor = tintColor;
      this.overlayColor = overlayColor;
      this.scrimAlpha = scrimAlpha;
      this.density = density;
   }

   /**
    * Opaque forms are compared, so any alpha variant of the stored color matches.
    */
   private boolean matchesScrimAlpha(int color) {
      return ColorUtils.setAlphaComponent(color, 255) == this.scrimAlpha;
   }

   /**
    * Zero for non-positive density or width; density 2 and width 8 give (4.5 × ln 5 + 2) / 100 ≈
    * 0.092, and reaching the cap of 1 needs an enormous width.
    */
   public float computeFactor(float width) {
      float f = this.density;
      if (f <= 0.0f || width <= 0.0f) {
         return 0.0f;
      }
      return Math.min(((((float) Math.log1p(width / f)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
   }

   public int applyScrim(int color, float width) {
      float factor = computeFactor(width);
      // The input alpha is saved and restored last, so alpha 128 stays 128 after opaque blending.
      int alpha = Color.alpha(color);
      int baseRgb = ColorUtils.setAlphaComponent(color, 255);
      int scrimmed = MaterialColors.layer(baseRgb, this.tintColor, factor);
      // The accent layer is skipped when the factor is 0 or overlayColor is 0.
      if (factor > 0.0f && this.overlayColor != 0) {
         scrimmed = MaterialColors.layer(scrimmed, ColorUtils.setAlphaComponent(this.overlayColor, OVERLAY_ALPHA));
      }
      return ColorUtils.setAlphaComponent(scrimmed, alpha);
   }

   public int scrimIfEnabled(int color, float width) {
      if (!this.enabled || !matchesScrimAlpha(color)) {
         return color;
      }
      return applyScrim(color, width);
   }

   public boolean isEnabled() {
      return this.enabled;
   }
}
