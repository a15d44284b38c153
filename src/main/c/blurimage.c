/* Native part of cz.sollaria.blurimage.BlurImage: a box blur of the given radius over ARGB pixels, in place. */
#include <jni.h>
#include <stdlib.h>

/* One pass along a line of n pixels, each step pixels apart; each channel becomes the mean of its
 * window, the window clamped at the ends of the line. */
static void blur_line(jint *pixels, jint *line, int n, int step, int radius)
{
	int i, c;
	for (i = 0; i < n; i++)
		line[i] = pixels[i * step];
	for (i = 0; i < n; i++) {
		int from = i - radius < 0 ? 0 : i - radius;
		int to = i + radius >= n ? n - 1 : i + radius;
		unsigned int out = 0;
		for (c = 0; c < 32; c += 8) {
			unsigned int sum = 0;
			int k;
			for (k = from; k <= to; k++)
				sum += ((unsigned int) line[k] >> c) & 0xff;
			out |= (sum / (unsigned int) (to - from + 1)) << c;
		}
		pixels[i * step] = (jint) out;
	}
}

JNIEXPORT void JNICALL Java_cz_sollaria_blurimage_BlurImage_doBlurNative(JNIEnv *env, jclass cls,
		jintArray input, jint width, jint height, jint radius)
{
	jint *pixels, *line;
	int x, y;
	if (width <= 0 || height <= 0 || radius <= 0)
		return;
	line = malloc(sizeof(jint) * (width > height ? width : height));
	if (line == NULL)
		return;
	pixels = (*env)->GetIntArrayElements(env, input, NULL);
	if (pixels != NULL) {
		for (y = 0; y < height; y++)
			blur_line(pixels + y * width, line, width, 1, radius);
		for (x = 0; x < width; x++)
			blur_line(pixels + x, line, height, width, radius);
		(*env)->ReleaseIntArrayElements(env, input, pixels, 0);
	}
	free(line);
}
