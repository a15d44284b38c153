/*
 * Turns list tags from the HTML callbacks into ListItemSpans. ol and ul tags, plain or
 * a7_-prefixed, push and pop a ListInfo holding the list's marker style and running item count. li
 * tags record where an item's text begins. When an item ends, or a nested list opens inside it, a
 * newline is appended and a span is attached over the item's text, indented by depth and numbered
 * with the counts of all enclosing lists. The stack and pendingStart carry state between
 * callbacks, which must arrive in document order.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;

import java.util.HashMap;
import java.util.Stack;

/**
 * Handles ol, ul and li tags, attaching a ListItemSpan to each list item.
 */
public final class ListTagHandler implements HtmlUtils.TagListener {

    /**
     * One entry per open list, outermost at index 0.
     */
    private Stack<ListInfo> lists = new Stack<>();
    /**
     * Output offset where the open item began, or -1 when no item is open.
     */
    private int pendingStart = -1;
    private Context context;

    public ListTagHandler(Context context) {
        this.context = context;
    }

    private void applyPendingSpan(Editable output) {
        if (pendingStart == -1)
            return;
        // The newline ends the item's paragraph, so the leading-margin span covers whole lines;
        // outside any list only the newline is added.
        output.append('\n');
        if (lists.size() > 0) {
            ListInfo last = lists.lastElement();
            ListItemSpan listItem = new ListItemSpan(context);
            listItem.combineLevels = true;
            listItem.setLevel(lists.size());
            // The innermost list's style formats every level, so an "A" list inside a decimal list
            // shows letters for both counts.
            listItem.styleType = last.style;
            if (lists.size() > 1) {
                // Example: in the second item of an ol nested in the first item of another ol, the
                // counts give levels {1, 2}, drawn as "1.2.".
                int[] levels = new int[lists.size()];
                for (int i = 0; i < levels.length; ++i)
                    levels[i] = lists.get(i).itemCount;
                listItem.levels = levels;
            } else listItem.levels = new int[] { last.itemCount };
            output.setSpan(listItem, pendingStart, output.length(), 0);
            pendingStart = -1;
        }
    }

    @Override public final void onTag(
        boolean opening, String tagName, HashMap<String, String> attributes, Editable output) {
        switch (tagName) {
            case "ol":
            case "a7_ol":
            case "ul":
            case "a7_ul":
                if (opening) {
                    // A list at the top level starts on a fresh line unless the output is still
                    // empty.
                    if (lists.size() == 0 && output.length() != 0)
                        output.append('\n');
                    // A list opening inside an item first closes the span for the parent item's
                    // text so far, so nested items get spans of their own.
                    applyPendingSpan(output);
                    lists.push(new ListInfo(tagName, attributes));
                } else lists.pop();
                break;
            case "li":
            case "a7_li":
                if (opening) {
                    pendingStart = output.length();
                    // An item outside any list gets no number and no span.
                    if (lists.size() > 0)
                        lists.lastElement().itemCount++;
                } else applyPendingSpan(output);
                break;
        }
    }

    static final class ListInfo {

        int itemCount;
        int style;

        public ListInfo(String tag, HashMap<String, String> attributes) {
            style = parseStyle(tag, attributes);
        }

        /**
         * Only ol and ul names, plain or a7_-prefixed, reach this method from onTag; any other
         * name gets NONE.
         */
        private static int parseStyle(String tag, HashMap<String, String> attributes) {
            switch (tag) {
                case "ol":
                case "a7_ol":
                    String type = attributes.get("type");
                    if (type != null) {
                        switch (type) {
                            case "A":
                                return ListItemSpan.ListStyle.UPPER_ALPHA;
                            case "a":
                                return ListItemSpan.ListStyle.LOWER_ALPHA;
                            case "I":
                                return ListItemSpan.ListStyle.UPPER_ROMAN;
                            case "i":
                                return ListItemSpan.ListStyle.LOWER_ROMAN;
                            // "1" and any unrecognized type fall through to DECIMAL.
                            case "1":
                        }
                    }
                    return ListItemSpan.ListStyle.DECIMAL;
                case "ul":
                case "a7_ul":
                    String style = attributes.get("style");
                    if (style != null) {
                        int index = style.indexOf("list-style-type:");
                        if (index != -1) {
                            int end = style.indexOf(';', index);
                            // 16 is the length of "list-style-type:". The value is compared
                            // exactly, so a space after the colon or an unknown keyword gives
                            // DEFAULT.
                            String bulletType = style.substring(
                                index + 16, end == -1 ? style.length() : end);
                            switch (bulletType) {
                                case "none":
                                    return ListItemSpan.ListStyle.NONE;
                                case "disc":
                                    return ListItemSpan.ListStyle.DISC;
                                case "circle":
                                    return ListItemSpan.ListStyle.CIRCLE;
                                case "square":
                                    return ListItemSpan.ListStyle.SQUARE;
                            }
                        }
                    }
                    return ListItemSpan.ListStyle.DEFAULT;
            }
            return ListItemSpan.ListStyle.NONE;
        }

    }

}
