import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; creates the single GameScreen and forwards lifecycle calls to it.
 */
public class cMIDlet extends MIDlet {
	static cMIDlet instance;
	static GameScreen controller;
	static long seed = 22160268L;

	public cMIDlet() {
		// Static reference lets other classes reach the running MIDlet.
		instance = this;
		controller = new GameScreen();
	}

	public final void startApp() {// called by system when started from the
									// paused state
		controller.resumeDisplay();
	}

	public final void pauseApp() {// called by the system when the MIDlet
									// is paused
		controller.pauseDisplay();
	}

	public final void destroyApp(boolean forceDestroy) {// unconditional ending
														// when forceDestroy is
														// true
		notifyDestroyed();
	}
}
