package io.elvador.flirgwapp.ui.gestureImageView;

/**
 * Asynchronous animator class. Uses an animator thread to provide animations
 * for a View.
 */
public class Animator extends Thread {
	private boolean running = false;
	private volatile boolean active = false;

	private GestureImageView view;
	private Animation animation;

	private long lastTime = -1;

	/**
	 * Constructor.
	 * 
	 * @param view
	 *            the {@link GestureImageView} being animated.
	 * @param name
	 *            the name of the asynchronous animator thread.
	 */
	public Animator(GestureImageView view, String name) {
		super(name);
		this.view = view;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		running = true;

		// Runs until finish. Between animations the thread sleeps in wait() until activate or
		// finish calls notifyAll.
		while (running) {
			while (active && animation != null) {
				long curTime = System.currentTimeMillis();

				// initiate animation update:
				active = animation.update(view, curTime - lastTime);

				// continue performing view updates:
				view.redraw();

				lastTime = curTime;

				// block animator thread until the view has drawn:
				while (active) {
					try {
						if (view.waitForDraw(32)) {
							break;
						}
					} catch (InterruptedException e) {
						// finish & de-activate:
						active = false;
					}
				}
			}

			// wait for an activation notify, unless one came since the loop above ended:
			synchronized (this) {
				if (running && !active) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Finish the {@link Animator}.
	 */
	public synchronized void finish() {
		running = false;
		active = false;

		// Wakes the thread from wait() so it sees running is false and exits.
		notifyAll();
	}

	/**
	 * Play (start) the supplied {@link Animation}.
	 * 
	 * @param anim
	 *            the {@link Animation} to be played.
	 */
	public void play(Animation anim) {
		// The running animation is stopped before the new one is swapped in.
		if (active) {
			cancel();
		}

		animation = anim;
		activate();
	}

	/**
	 * Push an {@link Animator} notification.
	 */
	public synchronized void activate() {
		// Resets the clock so the first update measures time from activation, not from the
		// previous animation.
		lastTime = System.currentTimeMillis();
		active = true;

		notifyAll();
	}

	/**
	 * Cancel the current {@link Animation}.
	 */
	public void cancel() {
		active = false;
	}
}
