/*
 * Robolectric tests that lay out list markup at exactly 480 px wide, draw it onto a recording
 * canvas, and check which list markers appear and where. NumberCanvas captures every String
 * drawText call (text, right edge, baseline) and every circle's right edge, then still draws for
 * real. Each test sets its content and measures with an unbounded height so the view takes its
 * full text height. It then lays out at that height and draws once before comparing what was
 * recorded. Two tests use TextViewJustify; the right-to-left test uses a plain TextView.
 */
package cz.sollaria.textjustify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.R;

import unnamed.HtmlUtils;
import unnamed.ListTagHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextViewJustifyTest {

    /** Records the list numbers, which ListItemSpan draws as whole strings, with their places. */
    static final class NumberCanvas extends Canvas {
        /**
         * Markers in drawing order, compared as a whole list by the numbering test.
         */
        final List<String> numbers = new ArrayList<>();
        /**
         * Right edges from both drawText and drawCircle, so its indices do not line up with
         * numbers once any bullet is drawn.
         */
        final List<Float> ends = new ArrayList<>();
        /**
         * Baselines of the String drawText calls only; circles add nothing here.
         */
        final List<Float> baselines = new ArrayList<>();

        NumberCanvas() {
            // The bitmap matches the 480 px layout width and is tall enough for every line these
            // tests draw.
            super(Bitmap.createBitmap(480, 2000, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            numbers.add(text);
            // Right edge is start x plus the measured text width; the right-to-left test checks it
            // against the 480 px width.
            ends.add(x + paint.measureText(text));
            baselines.add(y);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // A bullet's right edge is its centre plus its radius.
            ends.add(cx + radius);
            super.drawCircle(cx, cy, radius, paint);
        }
    }

    @Test
    public void htmlTextAttributeDrawsNestedListNumbers() {
        String html = "Intro text here"
                + "<ol type=\"A\"><li>alpha</li><li>beta<ol type=\"a\"><li>gamma</li></ol></li></ol>"
                + "<ol type=\"I\"><li>one</li><li>two</li><li>three</li><li>four<ul><li>dot</li></ul></li></ol>"
                + "<ol type=\"i\"><li>a</li><li>b</li><li>c</li><li>d</li><li>e</li><li>f</li><li>g</li><li>h</li><li>k</li></ol>"
                + "<ol><li>p<ol type=\"1\"><li>q</li></ol></li></ol>";
        // The markup arrives through the htmlText attribute, so the view parses it in its
        // constructor instead of through setText.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.htmlText, html).build();
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextViewJustify view = new TextViewJustify(activity, attrs);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 480, view.getMeasuredHeight());

        NumberCanvas canvas = new NumberCanvas();
        view.draw(canvas);

        // Letter and roman markers carry no trailing dot while decimal ones do.
        assertEquals(Arrays.asList("A", "B", "ba", "I", "II", "III", "IV",
                "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix", "1.", "1.1."), canvas.numbers);
    }

    @Test
    public void topPaddingMovesTheLinesDown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextViewJustify view = new TextViewJustify(activity);
        // The same markup path as the attribute case, but set directly on the view.
        view.setText(HtmlUtils.fromHtml("<ol><li>one</li></ol>", new ListTagHandler(activity)));
        view.setPadding(0, 30, 0, 0);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 480, view.getMeasuredHeight());

        NumberCanvas canvas = new NumberCanvas();
        view.draw(canvas);

        // With 30 px of top padding the first marker's baseline must equal 30 plus the layout's
        // first-line baseline exactly (zero tolerance).
        assertEquals(30f + view.getLayout().getLineBaseline(0), canvas.baselines.get(0), 0f);
    }

    @Test
    public void rightToLeftListMarkersStayInsideTheView() {
        // A plain TextView lays out each paragraph in its own direction; these are Hebrew.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A plain TextView, not TextViewJustify, so the list spans are drawn by the platform's own
        // layout.
        TextView view = new TextView(activity);
        view.setText(HtmlUtils.fromHtml("\u05d0<ol><li>\u05d0\u05d1</li></ol><ul><li>\u05d2<ul><li>\u05d3</li></ul></li></ul>",
                new ListTagHandler(activity)));
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 480, view.getMeasuredHeight());

        NumberCanvas canvas = new NumberCanvas();
        view.draw(canvas);

        // Only the ordered item draws text; the bullets of the outer and nested unordered lists
        // are circles.
        assertEquals(Arrays.asList("1."), canvas.numbers);
        // Three right edges: the "1." marker plus two bullets, each of which must end at or before
        // x = 480.
        assertEquals(3, canvas.ends.size());
        for (float end : canvas.ends) assertTrue(String.valueOf(end), end <= 480);
    }
}
