package io.elvador.flirgwapp.ui.gestureImageView;

/**
 * Provides callbacks for various touch events.
 */
public interface GestureImageViewListener {
	/**
	 * Position callback notifies of a change in translation X and Y co-ordinates.
	 * 
	 * @param x
	 *            the X co-ordinate of the image translation.
	 * @param y
	 *            the Y co-ordinate of the image translation.
	 */
	void onPosition(float x, float y);

	/**
	 * Scale callback notifies of a change in scale.
	 * 
	 * @param scale
	 *            the new scale.
	 */
	void onScale(float scale);

	/**
	 * Touch callback notifies of a touch event with provided touch co-ordinates.
	 * 
	 * @param x
	 *            the X co-ordinate of the touch event.
	 * @param y
	 *            the Y co-ordinate of the touch event.
	 */
	void onTouch(float x, float y);
}
