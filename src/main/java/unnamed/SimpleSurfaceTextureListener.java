/*
 * No-op surface texture callbacks, so a subclass overrides only what it uses.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public abstract class SimpleSurfaceTextureListener implements TextureView.SurfaceTextureListener {

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {

    }

    /**
     * Returning false leaves the SurfaceTexture alive, so whoever handles destruction must release
     * it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {

    }
}
