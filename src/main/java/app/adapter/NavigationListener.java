/*
 * Callbacks through which a D-pad list hands its owner the keys it cannot use itself.
 */
package app.adapter;

/**
 * Edge and back callbacks of a D-pad list. Each returns true when it consumed the key.
 */
public interface NavigationListener {
    boolean onReachTop();

    boolean onReachBottom();

    boolean onReachLeft();

    boolean onReachRight();

    boolean onBack();
}
