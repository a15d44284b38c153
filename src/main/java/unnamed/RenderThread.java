/*
 * A thread, started by its constructor, that draws the most recently submitted bitmap onto a
 * Surface. setPending replaces any bitmap not yet drawn, so only the newest frame is shown. The
 * loop sleeps while nothing is pending, then under the caller-supplied lock moves the bitmap to
 * lastDrawn and draws it, scaled to the canvas if the sizes differ. drawListener then paints over
 * it before the canvas is posted. setSurface queues lastDrawn again so a new surface gets the last
 * frame.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

public final class RenderThread extends Thread {

    public interface DrawListener {
        void onDraw(Canvas canvas, int w, int h);
    }

    public boolean stopped;
    public DrawListener drawListener;
    private final Object lock;
    private Surface surface;
    private Bitmap pending;
    private Bitmap lastDrawn;

    public RenderThread(Object lock) {
        this.lock = lock;

        start();
    }

    public final synchronized void setPending(Bitmap bitmap) {
        // A null bitmap is ignored, so calling setSurface before anything has been drawn queues
        // nothing.
        if (bitmap != null) {
            pending = bitmap;
            ThreadInterrupter.interruptIfTimedWaiting(this);
        }
    }

    public final void setSurface(Surface value) {
        synchronized (lock) {
            surface = value;

            setPending(lastDrawn);
        }
    }

    @Override public final void run() {
        while (!stopped) {
            if (pending == null) try {
                // 99999999 ms is about 28 hours; waking early depends on an interrupt, and pending
                // is checked again under the lock either way.
                Thread.sleep(99999999);
            } catch (Exception ignored) { }
            synchronized (lock) {
                if (pending != null) {
                    // setPending synchronizes on this, so taking the bitmap cannot interleave with
                    // a new one being stored.
                    synchronized (this) {
                        lastDrawn = pending;
                        pending = null;
                    }
                    if (surface != null && surface.isValid() && !lastDrawn.isRecycled()) {
                        Canvas canvas = surface.lockCanvas(null);
                        int width = canvas.getWidth();
                        int height = canvas.getHeight();
                        Rect rect = new Rect(0, 0, width, height);
                        if (lastDrawn.getWidth() == rect.width()
                            && lastDrawn.getHeight() == rect.height())
                            canvas.drawBitmap(lastDrawn, 0, 0, null);
                        else canvas.drawBitmap(lastDrawn, null, rect, null);
                        if (drawListener != null)
                            drawListener.onDraw(canvas, width, height);
                        if (surface.isValid())
                            surface.unlockCanvasAndPost(canvas);
                    } else
                        pending = null;
                }
            }
        }
    }

}
