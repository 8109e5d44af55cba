package io.elvador.flirgwapp.ui.gestureImageView;

/**
 * Provides callbacks for a {@link FlingAnimation}.
 */
public interface FlingAnimationListener {
	/**
	 * Called once a frame upon each fling animation update.
	 * 
	 * @param dX
	 *            delta movement in the X direction.
	 * @param dY
	 *            delta movement in the Y direction.
	 */
	void onMove(float dX, float dY);

	/**
	 * Called once upon termination of animation due to velocity having
	 * dropped to the threshold.
	 */
	void onComplete();
}
