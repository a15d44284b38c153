package cz.sollaria.textjustify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.R;

import java.util.ArrayList;

import unnamed.HtmlUtils;
import unnamed.ListItemSpan;
import unnamed.ListTagHandler;

/**
 * Draws its own text line by line from TextView's layout, stretching spaces on every line except
 * the last and lines ending in a newline.
 */
public class TextViewJustify extends TextView {
	private TextPaint textPaint;
	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;
	private Paint.FontMetrics fontMetrics;
	private ArrayList<Integer> spacePositions;

	public TextViewJustify(Context context) {
		super(context);
		initialize(null, 0);
	}

	public TextViewJustify(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs, 0);
	}

	public TextViewJustify(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs, defStyle);
	}

	/**
	 * Draws text from start to end at x on the cache canvas and returns the x just past the last
	 * drawn character.
	 */
	private float drawJustifiedRun(int start, int end, float x, float y, boolean startOfLine) {
		// Draw a run of characters
		CharSequence text = getText();

		// We support a leading margin span, formatted text spans and we must adjust start of the run behind the leading margin span
		if (text instanceof SpannableString) {
			SpannableString spannableString = (SpannableString)text;

			if (startOfLine) {
				// Draw a leading margin if that is at the start of the line
				ListItemSpan[] listItemSpans = spannableString.getSpans(start, end, ListItemSpan.class);
				// A leading margin is drawn only when exactly one list item span covers the run.
				// Its width then shifts the text right.
				if (listItemSpans.length == 1) {
					if (fontMetrics == null) {
						fontMetrics = new Paint.FontMetrics();
					}
					textPaint.getFontMetrics(fontMetrics);
					ListItemSpan listItemSpan = listItemSpans[0];
					// Top and bottom are the baseline plus the current paint's ascent and descent.
					listItemSpan.drawLeadingMargin(cacheCanvas, textPaint, (int)x, Layout.DIR_LEFT_TO_RIGHT, (int)(y + fontMetrics.ascent), (int)y, (int)(y + fontMetrics.descent), text, start, end, true, null);
					x += listItemSpan.measureWidth(textPaint);
				}
			}

			StyleSpan[] stylesSpans = spannableString.getSpans(start, end, StyleSpan.class);
			if (stylesSpans.length > 0) {
				// There are style spans, we need to draw them with appropriate fonts
				int runStart = start;
				for (int i = 0; i < stylesSpans.length; i++) {
					StyleSpan styleSpan = stylesSpans[i];
					int actualStart = Math.max(spannableString.getSpanStart(styleSpan), start);
					int actualEnd = Math.min(spannableString.getSpanEnd(styleSpan), end);

					// Draw previous unformatted text
					if (actualStart > runStart) {
						// Restores the plain paint, since the previous style span changed it.
						preparePaint();
						cacheCanvas.drawText(text, runStart, actualStart, x, y, textPaint);
						x += textPaint.measureText(text, runStart, actualStart);
					}

					// Update draw style to draw formatted text
					styleSpan.updateDrawState(textPaint);
					cacheCanvas.drawText(text, actualStart, actualEnd, x, y, textPaint);
					x += textPaint.measureText(text, actualStart, actualEnd);
					// Text after the last style span is drawn only once, on the final iteration.
					if (i + 1 == stylesSpans.length && actualEnd < end) {
						preparePaint();
						cacheCanvas.drawText(text, actualEnd, end, x, y, textPaint);
						x += textPaint.measureText(text, actualEnd, end);
					}

					// Set start of next run to the end of current formatted text
					runStart = actualEnd;
				}
				return x;
			}
		}

		preparePaint();
		cacheCanvas.drawText(text, start, end, x, y, textPaint);
		x += textPaint.measureText(text, start, end);
		return x;
	}

	/**
	 * Copies the view's current colour, typeface and size. The flags are replaced with
	 * antialiasing only, which drops any flags a span set.
	 */
	private void preparePaint() {
		textPaint.setColor(getCurrentTextColor());
		textPaint.setTypeface(getTypeface());
		textPaint.setTextSize(getTextSize());
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	private void initialize(AttributeSet attrs, int defStyle) {
		setMovementMethod(LinkMovementMethod.getInstance());

		// Reused on every draw so that collecting space positions does not allocate per line.
		spacePositions = new ArrayList<Integer>(128);

		if (attrs != null) {
			final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TextViewJustify, defStyle, 0);
			if (a.hasValue(R.styleable.TextViewJustify_htmlText)) {
				// When the htmlText attribute is present, it replaces the text with parsed HTML,
				// list tags included.
				setText(HtmlUtils.fromHtml(a.getString(R.styleable.TextViewJustify_htmlText), new ListTagHandler(getContext())));
			}
			a.recycle();
		}
	}

	@SuppressWarnings("unused")
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (isDrawingCacheEnabled()) {
			// With the drawing cache on, the bitmap is reused while the view size is unchanged.
			// onTextChanged drops it when the text changes.
			if (cacheBitmap != null && getWidth() == cacheBitmap.getWidth() && getHeight() == cacheBitmap.getHeight()) {
				canvas.drawBitmap(cacheBitmap, 0, 0, textPaint);
				return;
			}
			// ARGB_4444 uses half the memory of ARGB_8888, at the cost of colour depth.
			cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
			cacheCanvas = new Canvas(cacheBitmap);
		} else {
			cacheCanvas = canvas;
		}

		// A fresh paint per full draw, so style-span state from the last draw does not carry over.
		textPaint = new TextPaint();
		preparePaint();

		CharSequence text = getText();
		Layout layout = getLayout();

		// DO not justify last line
		int lineCount = layout.getLineCount();

		int availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		float spaceWidth = textPaint.measureText(" ");

		for (int i = 0; i < lineCount; i++) {
			int lineStart = layout.getLineStart(i);
			int lineEnd = layout.getLineEnd(i);
			int lineVisibleEnd = layout.getLineVisibleEnd(i);
			// Layout baselines start at the layout's top, below the padding and any top drawable.
			int baseline = layout.getLineBaseline(i) + getTotalPaddingTop();

			float x = getPaddingLeft();
			float lineWidth = layout.getLineWidth(i);
			// The gap between the content width and the line's natural width. Lines within 1px are
			// drawn as laid out.
			float extraWidth = availableWidth - lineWidth;

			boolean startOfLine = true;
			if (Math.abs(extraWidth) > 1) {
				// We have some extra space and we can justify
				// Last character of the line may be a newline, we must not justify in that case
				--lineEnd;
				// lineEnd now indexes the line's last character. The last line and lines ending in
				// a newline keep their natural spacing.
				if (i + 1 < lineCount && text.charAt(lineEnd) != '\n') {
					// Iterate all words and create array of spaces positions
					spacePositions.clear();
					// Only spaces before the visible end count, so trailing whitespace is never
					// stretched.
					for (int index = lineStart; index < lineVisibleEnd; ++index) {
						if (text.charAt(index) == ' ') {
							spacePositions.add(index);
						}
					}

					if (spacePositions.size() != 0) {
						// We have some spaces and can justify by adding more spaces
						float additionalSpaceWidth = extraWidth / spacePositions.size() + spaceWidth;

						// Draw each word or item in span
						for (int spacePositionIndex = 0; spacePositionIndex < spacePositions.size(); ++spacePositionIndex) {
							int position = spacePositions.get(spacePositionIndex);
							x = drawJustifiedRun(lineStart, position, x, baseline, startOfLine) + additionalSpaceWidth;
							lineStart = position + 1;
							startOfLine = false;
						}
					} else {
						// A line without spaces is drawn unstretched.
						drawJustifiedRun(lineStart, lineVisibleEnd, x, baseline, startOfLine);
						continue;
					}
				}
			}

			// On a justified line this draws the word after the last stretched space. Otherwise it
			// draws the whole line.
			drawJustifiedRun(lineStart, lineVisibleEnd, x, baseline, startOfLine);
		}

		if (isDrawingCacheEnabled()) {
			canvas.drawBitmap(cacheBitmap, 0, 0, textPaint);
		}

		// The cache canvas is only meaningful during a draw.
		cacheCanvas = null;

		spacePositions.clear();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Dropping the bitmap forces the next draw to render the new text.
		if (cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch events are not handled
		return false;
	}
}
