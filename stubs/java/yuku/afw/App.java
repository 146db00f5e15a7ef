package yuku.afw;

import android.app.Application;

/**
 * Stand-in for the maker's library yuku.afw, which is not published: the base Application class
 * that yuku.logviewer.App extends.
 */
public class App extends Application {
}
