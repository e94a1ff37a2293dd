package ru.calbeto.maximaclient.b.a;

/**
 * A screen that shows one web page: WebViewFragment loads getTitle and shows getSubtitle above it.
 */
public interface LabelSource {
    /** Address of the page to load. */
    String getTitle();

    /** Caption shown over the page. */
    String getSubtitle();
}
