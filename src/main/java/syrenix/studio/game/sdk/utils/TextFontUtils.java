/*
 * Paints a TextView's text with a horizontal two-colour gradient.
 */
package syrenix.studio.game.sdk.utils;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

public class TextFontUtils {
    /** Shades the text from leftColor at its left edge to rightColor at its right edge. */
    public static void setGradientFont(TextView textView, String leftColor, String rightColor) {
        // The width comes from the current text, so text set later keeps the old gradient span,
        // and CLAMP holds the edge colours beyond it. Color.parseColor throws
        // IllegalArgumentException for an unparsable colour string.
        float width = textView.getPaint().measureText(textView.getText().toString());
        textView.getPaint().setShader(new LinearGradient(0, 0, width, 0,
                Color.parseColor(leftColor), Color.parseColor(rightColor), Shader.TileMode.CLAMP));
        textView.invalidate();
    }
}
