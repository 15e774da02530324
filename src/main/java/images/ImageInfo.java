package images;

/**
 * One image of a campaign: its URL, its md5 and the resolution it was chosen for.
 */
public class ImageInfo {
    public final String url;
    public final String hash;
    public final int resolution;

    public ImageInfo(String url, String hash, int resolution) {
        this.url = url;
        this.hash = hash;
        this.resolution = resolution;
    }
}
