package com.teldatix.pm;

import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Small time-based animations on the event thread. A step receives the
 * progress from 0 to 1. With animations switched off (remembered like the
 * theme) every animation jumps to its end at once.
 */
final class Anim {

	private static final String PREF_ENABLED = "animations.enabled";
	private static final int FRAME_MS = 15;

	private final Timer timer;

	private Anim(Timer timer) {
		this.timer = timer;
	}

	static boolean isEnabled() {
		return prefs().getBoolean(PREF_ENABLED, true);
	}

	static void setEnabled(boolean enabled) {
		prefs().putBoolean(PREF_ENABLED, enabled);
	}

	/**
	 * Runs {@code step} with the progress over {@code millis}, then
	 * {@code onDone} (which may be null).
	 */
	static Anim run(int millis, Consumer<Float> step, Runnable onDone) {
		// With animations off, or a duration of zero or less, the step gets 1 at once and onDone
		// runs before run returns.
		if (!isEnabled() || millis <= 0) {
			step.accept(1f);
			if (onDone != null) {
				onDone.run();
			}
			// A timer-less Anim, so stop() on it does nothing.
			return new Anim(null);
		}
		long start = System.nanoTime();
		Timer timer = new Timer(FRAME_MS, null);
		timer.addActionListener(event -> {
			// Progress comes from elapsed time, not from a frame count, so a late tick skips
			// ahead. For example, 150 ms into a 300 ms run gives 0.5, and anything past the end is
			// held at 1.
			float t = Math.min(1f, (System.nanoTime() - start) / 1_000_000f / millis);
			step.accept(t);
			if (t >= 1f) {
				timer.stop();
				if (onDone != null) {
					onDone.run();
				}
			}
		});
		// The first step runs on the first tick instead of 15 ms later.
		timer.setInitialDelay(0);
		timer.start();
		return new Anim(timer);
	}

	/** Stops the animation where it is; its {@code onDone} does not run. */
	void stop() {
		if (timer != null) {
			timer.stop();
		}
	}

	private static Preferences prefs() {
		return Preferences.userNodeForPackage(Anim.class);
	}

	/** A value that glides to its targets, repainting its owner as it goes. */
	static final class Value {

		private final JComponent owner;
		private final int millis;
		private float value;
		private Anim anim;

		Value(JComponent owner, int millis, float initial) {
			this.owner = owner;
			this.millis = millis;
			this.value = initial;
		}

		void animateTo(float target) {
			if (anim != null) {
				anim.stop();
			}
			// The glide starts from the current value, so a new target set midway continues from
			// where the stopped animation left it.
			float from = value;
			anim = run(millis, t -> {
				value = from + (target - from) * t;
				owner.repaint();
			}, null);
		}

		float get() {
			return value;
		}
	}
}
