import javax.microedition.lcdui.Image;

/**
 * The best scores, highest first, and their rendered images.
 */
public final class ImageCache {
    public static Image[] images;
    public static int[] counters;

    public static void initArrays(int n) {
        images = new Image[n];
        counters = new int[n];
    }
}
