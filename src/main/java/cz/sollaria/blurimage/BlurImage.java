/*
 * Blurs a bitmap with a radius of 3 and returns a blurred mutable ARGB_8888 copy, so the input is
 * not changed. On API 17 and later it runs the RenderScript blur intrinsic. On older systems it
 * copies the pixels into an int array and passes them to a native routine.
 */
package cz.sollaria.blurimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurImage
{
	static
	{
		// Runs once, when the class is first used, so the native library is loaded before
		// doBlurNative can be called on the pre-API-17 path.
		System.loadLibrary("blurimage");
	}

	public static Bitmap blurBitmap(Context context, Bitmap in)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// The copy is mutable, so the blurred pixels can be written back into it.
			Bitmap out = copyBitmap(in);
			RenderScript rsc = RenderScript.create(context);
			Allocation tmpIn = Allocation.createFromBitmap(rsc, out);
			// The kernel reads neighbours of each pixel, so it writes into a second allocation.
			Allocation tmpOut = Allocation.createTyped(rsc, tmpIn.getType());
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rsc, tmpIn.getElement());
			script.setInput(tmpIn);
			script.setRadius(3.f);
			script.forEach(tmpOut);
			tmpOut.copyTo(out);
			// Releases the RenderScript context that was created for this single call.
			rsc.destroy();
			return out;
		}
		else
		{
			Bitmap out = copyBitmap(in);
			int w = out.getWidth(), h = out.getHeight();
			int radius = 3;
			int[] pixels = new int[w * h];
			out.getPixels(pixels, 0, w, 0, 0, w, h);
			doBlurNative(pixels, w, h, radius);
			out.setPixels(pixels, 0, w, 0, 0, w, h);
			return out;
		}
	}

	private static native void doBlurNative(int[] input, int width, int height, int radius);

	private static Bitmap copyBitmap(Bitmap in)
	{
		return in.copy(Bitmap.Config.ARGB_8888, true);
	}
}
