package io.elvador.flirgwapp.ui.gestureImageView;

/**
 * Basic fling animation.
 */
public class FlingAnimation implements Animation {
	private float velocityX;
	private float velocityY;

	/**
	 * movement factor by which fling velocity decreases over time. Higher
	 * values equate to a longer decay.
	 */
	private float factor = 0.95f;

	/* velocity threshold below which a fling is regarded as complete. */
	private float threshold = 10f;

	private FlingAnimationListener listener;

	/*
	 * (non-Javadoc)
	 * @see io.elvador.flirgwapp.ui.gestureImageView.Animation#update(io.elvador.flirgwapp.ui.gestureImageView.GestureImageView,
	 *      long)
	 */
	@Override
	public boolean update(GestureImageView view, long millisElapsed) {
		float seconds = millisElapsed / 1000f;

		// Movement uses the velocity from before this update's decay.
		float dX = velocityX * seconds;
		float dY = velocityY * seconds;

		// The decay is applied once per update regardless of elapsed time. At 0.95, a speed of
		// 1000 falls to about 599 after 10 updates.
		velocityX *= factor;
		velocityY *= factor;

		// The fling goes on while either axis is above the threshold, so a fling with zero Y
		// velocity decays along X; it ends once both axes reach 10 or below.
		boolean active = Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold;

		if (listener != null) {
			listener.onMove(dX, dY);

			if (!active) {
				listener.onComplete();
			}
		}

		return active;
	}

	/**
	 * @param velocityX
	 *            the X direction velocity for the fling.
	 */
	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	/**
	 * @param velocityY
	 *            the Y direction velocity for the fling.
	 */
	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	/**
	 * Factor by which velocities are scaled per frame/update call.
	 * 
	 * @param factor
	 *            the scaling factor to apply to velocity per frame.
	 */
	public void setFactor(float factor) {
		this.factor = factor;
	}

	/**
	 * Listen for animation callbacks. See FlingAnimationListener.
	 * 
	 * @param listener
	 *            the {@link FlingAnimationListener} listening for fling
	 *            callbacks.
	 */
	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}
}
