/*
 * Application subclass of yuku.afw.App that exposes its simple class name as a tag.
 */
package yuku.logviewer;

public class App extends yuku.afw.App {
	public static final String TAG = App.class.getSimpleName();
}
