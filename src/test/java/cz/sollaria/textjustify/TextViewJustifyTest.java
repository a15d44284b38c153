package cz.sollaria.textjustify;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextViewJustifyTest {

    /** Records the list numbers, which ListItemSpan draws as whole strings. */
    static final class NumberCanvas extends Canvas {
        final List<String> numbers = new ArrayList<>();

        NumberCanvas() {
            super(Bitmap.createBitmap(480, 2000, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            numbers.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    @Test
    public void htmlTextAttributeDrawsNestedListNumbers() {
        String html = "Intro text here"
                + "<ol type=\"A\"><li>alpha</li><li>beta<ol type=\"a\"><li>gamma</li></ol></li></ol>"
                + "<ol type=\"I\"><li>one</li><li>two</li><li>three</li><li>four<ul><li>dot</li></ul></li></ol>"
                + "<ol type=\"i\"><li>a</li><li>b</li><li>c</li><li>d</li><li>e</li><li>f</li><li>g</li><li>h</li><li>k</li></ol>"
                + "<ol><li>p<ol type=\"1\"><li>q</li></ol></li></ol>";
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.htmlText, html).build();
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextViewJustify view = new TextViewJustify(activity, attrs);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 480, view.getMeasuredHeight());

        NumberCanvas canvas = new NumberCanvas();
        view.draw(canvas);

        assertEquals(Arrays.asList("A", "B", "ba", "I", "II", "III", "IV",
                "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix", "1.", "1.1."), canvas.numbers);
    }
}
