package font.loader;

/**
 * Receives the result of a font fetch. Written here because androidx keeps its own callback
 * package-private.
 */
interface FontCallback {

    void onTypefaceResult(FontFetcher.FontResult result);
}
