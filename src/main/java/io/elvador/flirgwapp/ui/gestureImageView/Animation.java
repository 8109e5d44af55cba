package io.elvador.flirgwapp.ui.gestureImageView;

/**
 * Provides means of animating or updating a point in time.
 */
public interface Animation {
	/**
	 * Update the supplied view according to the time-delta since last update.
	 * 
	 * @param view
	 *            the view being animated.
	 * @param millisElapsed
	 *            the milliseconds since last update.
	 * @return true if the view requires further updates.
	 */
	boolean update(GestureImageView view, long millisElapsed);
}
