/*
 * Data for one listed file; subtitle may be null, and url is the address that a copy run
 * downloads.
 */
package unnamed;

public final class FileListItem {

    public String title;
    CharSequence subtitle;
    String url;
    long size;

    public FileListItem(String title, CharSequence subtitle, long size, String url) {
        this.title = title;
        this.subtitle = subtitle;
        this.size = size;
        this.url = url;
    }

}
