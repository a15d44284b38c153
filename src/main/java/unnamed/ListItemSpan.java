/*
 * A leading-margin span for one list item. It reserves an indent proportional to nesting depth,
 * plus room for a marker and a gap, and on the item's first line draws the marker as a disc,
 * circle, square or formatted number. The owner sets styleType, levels and combineLevels directly
 * and calls setLevel before the span is laid out. Margin width and drawing both size the marker
 * through measureBullet. getLeadingMargin has no paint, so it measures with fallback sizes rather
 * than the layout's paint.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;

/**
 * Leading margin span that draws the bullet or number of a list item.
 */
public class ListItemSpan implements LeadingMarginSpan {
    /**
     * One of the ListStyle constants; DEFAULT is turned into a bullet shape by depth in
     * resolveStyle.
     */
    int styleType;
    /**
     * Item numbers from the outermost list inward; the last is this item's own number. It must be
     * non-null, and non-empty for number styles, before measuring or drawing.
     */
    int[] levels;
    boolean combineLevels;
    private int indent;

    public ListItemSpan(Context context) {
        gapWidth = dpToPx(context, 5);
        bulletSize = dpToPx(context, 1.5f);
        bulletColor = -1;
        TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_Small,
            new int[] { android.R.attr.textSize });
        marginPaint.setTextSize(a.getDimension(0, 0));
        a.recycle();
    }

    private int resolveStyle() {
        switch (styleType) {
            case ListStyle.DEFAULT:
                // Depth picks the shape: one level gives DISC, two CIRCLE, three SQUARE, and four
                // wraps back to DISC.
                return bulletStyles[Math.max(0, levels.length - 1) % bulletStyles.length];
        }
        return styleType;
    }

    /**
     * Truncates to whole pixels but never returns less than 1: 1.5dp at density 2.0 gives 3, and
     * at density 0.5 gives 1.
     */
    private static int dpToPx(Context context, float dp) {
        return (int)Math.max(1, TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    private String buildNumberText() {
        // Every level is formatted with the same styleType and the results are joined: levels {2,
        // 3} with DECIMAL give "2.3.".
        if (combineLevels && levels.length > 1) {
            StringBuilder builder = new StringBuilder();
            for (int i : levels)
                builder.append(formatNumber(i));
            return builder.toString();
        }
        return formatNumber(levels[levels.length - 1]);
    }

    private String formatNumber(int level) {
        switch (styleType) {
            case ListStyle.UPPER_ALPHA:
                // Letter and Roman forms come from ListNumberFormat; the lower-case styles
                // lower-case its result.
                return ListNumberFormat.toLetters(level);
            case ListStyle.LOWER_ALPHA:
                return ListNumberFormat.toLetters(level).toLowerCase();
            case ListStyle.UPPER_ROMAN:
                return ListNumberFormat.toRoman(level);
            case ListStyle.LOWER_ROMAN:
                return ListNumberFormat.toRoman(level).toLowerCase();
            default:
                return String.valueOf(level) + ".";
        }
    }

    private int measureBullet(TextPaint paint) {
        switch (resolveStyle()) {
            case ListStyle.DISC:
            case ListStyle.CIRCLE:
            case ListStyle.SQUARE:
            case ListStyle.DEFAULT:
                // The bullet scales with text size relative to 36 pixels: bulletSize 3 at 72-pixel
                // text gives 6, and it never drops below 1.
                return paint != null
                    ? (int)Math.max(1.0f, paint.getTextSize() / 36.0f * bulletSize)
                    : bulletSize;
            case ListStyle.DECIMAL:
            case ListStyle.UPPER_ALPHA:
            case ListStyle.LOWER_ALPHA:
            case ListStyle.UPPER_ROMAN:
            case ListStyle.LOWER_ROMAN:
                String text = buildNumberText();
                // Without a paint the text is measured at the default text size.
                return (int)(paint != null ? paint : marginPaint).measureText(text);
        }
        // NONE takes no room, leaving only the indent and the gap in the margin.
        return 0;
    }

    public static final class ListStyle {
        public static final int NONE = 1;
        public static final int DEFAULT = 2;
        public static final int DISC = 3;
        public static final int CIRCLE = 4;
        public static final int SQUARE = 5;
        public static final int DECIMAL = 6;
        public static final int UPPER_ALPHA = 7;
        public static final int LOWER_ALPHA = 8;
        public static final int UPPER_ROMAN = 9;
        public static final int LOWER_ROMAN = 10;
        protected ListStyle() { }
    }

    public final int measureWidth(TextPaint paint) {
        // Example: at level 2 with gapWidth 10 and a 3-pixel bullet, the margin is 20 + 3 + 10 =
        // 33.
        return indent + measureBullet(paint) + gapWidth;
    }

    public final void setLevel(int level) {
        indent = level * gapWidth;
    }

    private static int[] bulletStyles = { ListStyle.DISC, ListStyle.CIRCLE, ListStyle.SQUARE };
    private int gapWidth;
    private int bulletSize;
    // -1 keeps the paint's own color
    private int bulletColor;
    // Measures numbers for getLeadingMargin, which gets no paint
    private final TextPaint marginPaint = new TextPaint();

    @Override public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
            int top, int baseline, int bottom, CharSequence text, int start, int end,
            boolean first, Layout layout) {
        if (((Spanned)text).getSpanStart(this) == start) { // else, it's another line of the item
            // The paint's style, and its color when bulletColor overrides it, are saved here and
            // restored below, so text drawn after the margin keeps the paint's settings.
            Paint.Style s = p.getStyle();
            int color = 0;
            if (bulletColor != -1) {
                color = p.getColor();
                p.setColor(bulletColor);
            }
            int style = resolveStyle();
            // Only CIRCLE is drawn as an outline; every other marker is filled.
            p.setStyle(style == ListStyle.CIRCLE ? Paint.Style.STROKE : Paint.Style.FILL);
            int bullet = measureBullet((TextPaint)p);
            switch (style) {
                case ListStyle.DISC:
                case ListStyle.CIRCLE:
                    // The center is offset the indent plus one radius in the writing direction, so
                    // the bullet sits inside the margin for either direction.
                    c.drawCircle(x + dir * (indent + bullet), (top + bottom) / 2.0f, bullet, p);
                    break;
                case ListStyle.SQUARE:
                    c.drawRect(
                        x + dir * (indent + bullet) - bullet,
                               (top + bottom) / 2.0f - bullet,
                               x + dir * (indent + bullet) + bullet,
                               (top + bottom) / 2.0f + bullet,
                        p
                    );
                    break;
                case ListStyle.DECIMAL:
                case ListStyle.UPPER_ALPHA:
                case ListStyle.LOWER_ALPHA:
                case ListStyle.UPPER_ROMAN:
                case ListStyle.LOWER_ROMAN:
                    // Text runs rightward from its x, so in a right-to-left paragraph it starts one
                    // number width further left.
                    c.drawText(buildNumberText(), x + dir * (indent + 1) - (dir < 0 ? bullet : 0), baseline, p);
                    break;
            }
            if (bulletColor != -1)
                p.setColor(color);
            p.setStyle(s);
        }
    }

    @Override public int getLeadingMargin(boolean first) {
        // There is no paint here, so the margin uses the fallback sizes from measureBullet.
        return measureWidth(null);
    }

}
