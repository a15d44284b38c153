package unnamed;

import cz.sollaria.mobiusactioncam.R;

/**
 * Styleable attribute ids.
 */
public final class StyleableIds {

    public static final class Styleables {

        public static final int[] TextViewJustify = { R.attr.htmlText };
        /**
         * Index of htmlText within the TextViewJustify attribute array.
         */
        public static final int  TextViewJustify_htmlText = 0;

    }

}
