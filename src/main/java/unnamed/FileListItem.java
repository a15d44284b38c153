package unnamed;

/**
 * subtitle may be null, in which case the list hides the subtitle line.
 */
public final class FileListItem {

    public String title;
    CharSequence subtitle;
    String path;
    long size;

    public FileListItem(String title, CharSequence subtitle, long len, String path) {
        this.title = title;
        this.subtitle = subtitle;
        this.size = len;
        this.path = path;
    }

}
