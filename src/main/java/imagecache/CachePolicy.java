package imagecache;

/** What an image request keeps in memory. */
public enum CachePolicy {
    /** Nothing: every request fetches its image again. */
    NONE,
    /** The fetched source bytes of a url, so later requests for it (any size) only decode. */
    SOURCE
}
