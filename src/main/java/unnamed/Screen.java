package unnamed;

/**
 * A scene part that loads animations and hands itself to ImageLoader.load for their images.
 */
public interface Screen extends ImageLoader2 {
}
