/*
 * Converts an HTML string to a Spanned with the framework's Html parser and routes every tag the
 * parser leaves to its tag handler, with that tag's attributes, to a caller-supplied TagListener.
 * fromHtml stores the listener in a static field and then parses with one shared handler. For each
 * tag, the handler reads the current element's attributes out of the XMLReader's private fields by
 * reflection, then calls the listener.
 */
package unnamed;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public final class HtmlUtils {

    public interface TagListener {
        void onTag(boolean opening, String tagName,
                   HashMap<String, String> attributes, Editable output);
    }

    private static ReflectiveTagHandler tagHandler = new ReflectiveTagHandler();
    private static TagListener listener;


    /**
     * This is a tag handler that obtains current element attributes via reflection.
     *
     */
    static final class ReflectiveTagHandler implements Html.TagHandler {

        private HashMap<String, String> attributes = new HashMap<>();

        @Override public final void handleTag(
                boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // The same map is cleared and refilled for every tag, so a listener must copy any
            // values it needs after its callback returns.
            attributes.clear();
            // If any field lookup or cast fails, the map stays empty and the listener is still
            // called.
            try {
                Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
                elementField.setAccessible(true);
                Object element = elementField.get(xmlReader);
                Field attsField = element.getClass().getDeclaredField("theAtts");
                attsField.setAccessible(true);
                Object atts = attsField.get(element);
                Field dataField = atts.getClass().getDeclaredField("data");
                dataField.setAccessible(true);
                String[] data = (String[])dataField.get(atts);
                Field lengthField = atts.getClass().getDeclaredField("length");
                lengthField.setAccessible(true);
                int len = (Integer)lengthField.get(atts);
                // Each attribute takes five consecutive strings, so for i = 1 the name is data[6]
                // and the value is data[9].
                for (int i = 0; i < len; ++i)
                    // focus on 1 and 4, that's where the name and value are
                    attributes.put(data[i * 5 + 1], data[i * 5 + 4]);
            } catch (Exception ignored) { }
            listener.onTag(opening, tag, attributes, output);
        }

    }

    /**
     * Creates a Spanned of the input processed HTML document.
     * @param html Input HTML.
     * @param tagListener Tag handler.
     * @return Spanned of the input processed HTML document.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html, TagListener tagListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Renaming list tags makes the parser treat them as unknown, so they reach the tag
            // handler as a7_ names instead of getting the parser's own list handling.
            html = html.replace("<li", "<a7_li").replace("</li", "</a7_li")
                       .replace("<ul", "<a7_ul").replace("</ul", "</a7_ul")
                       .replace("<ol", "<a7_ol").replace("</ol", "</a7_ol");
        }
        // Kept in a static field, so tags go to the listener of the most recent fromHtml call.
        listener = tagListener;
        return Html.fromHtml(html, null, tagHandler);
    }

}
