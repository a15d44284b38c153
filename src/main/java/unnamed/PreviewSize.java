package unnamed;

/**
 * One frame size of the UVC camera. toString() gives "WIDTHxHEIGHT", the form of the native size
 * list and of the stored preference.
 */
public final class PreviewSize {
    public final int width;
    public final int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }
}
