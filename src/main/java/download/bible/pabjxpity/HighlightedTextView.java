/*
 * Draws a translucent black box behind each laid-out line of text before the normal text drawing,
 * so the backdrop follows each line's length.
 */
package download.bible.pabjxpity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HighlightedTextView extends AppCompatTextView {
    public HighlightedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void draw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            int count = layout.getLineCount();
            Rect r = new Rect();
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            // Alpha 200 of 255 leaves the boxes slightly see-through.
            paint.setAlpha(200);
            for (int line = 0; line < count; line++) {
                r.top = getLayout().getLineTop(line);
                // Each box extends 10 pixels beyond the line on both sides.
                r.left = (int)(getLayout().getLineLeft(line) - 10);
                r.right = (int)getLayout().getLineRight(line) + 10;
                // Every line except the last has the layout's extra spacing cut from its bottom,
                // leaving gaps between the boxes.
                r.bottom = (int)(getLayout().getLineBottom(line) - (line + 1 == count ? 0 : getLayout().getSpacingAdd()));
                canvas.drawRect(r, paint);
            }
        }
        // Called after the boxes so the text is drawn on top of them.
        super.draw(canvas);
    }
}
