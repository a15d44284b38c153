package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {

	/**
	 * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
	 * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation returns
	 * the smallest power of 2 at which the height or the width no longer exceeds the requested size.
	 *
	 * @param options An options object with out* params already populated (run through a decode*
	 *            method with inJustDecodeBounds==true
	 * @param reqSize The requested size, applied to both the width and the height
	 * @return The value to be used for inSampleSize
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The loop stops when either dimension fits. For 4000x3000 with reqSize 1000, 2 gives
		// 2000x1500, and 4 gives 1000, which is not above 1000, so the result is 4.
		if (height > reqSize || width > reqSize) {

			// Keep halving while both height and width are still larger than requested.
			inSampleSize = 2;
			while ((height / inSampleSize) > reqSize
					&& (width / inSampleSize) > reqSize) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

    /**
     * Keeps the aspect ratio and limits only the width. It returns the same object when the width
     * already fits, so the result is not always a new bitmap.
     */
    public static Bitmap downscaleBitmap(Bitmap image, int maxWidth) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxWidth) return image; // No downscaling needed
        float scale = (float) maxWidth / width;
        width = maxWidth;
        height = Math.round(scale * height);

        // Reductions larger than 1.5x pass through an intermediate at twice the target size: 4000
        // wide goes to 2000, then to 1000.
        if (1.5f * width < image.getWidth()) {
	        // Use incremental downscaling
	        image = Bitmap.createScaledBitmap(image, width * 2, height * 2, true);
        }
        image = Bitmap.createScaledBitmap(image, width, height, true);
        return image;
    }
}
