/*
 * Gives tests an elektro whose stub is a Demo, and since the host's context is the stub itself,
 * the Demo also answers every audio clip request, recording play in playing and each stop in
 * stops. Its static helpers call private methods by reflection, make white frames, poll for a
 * condition and close every window.
 */
import java.applet.AudioClip;
import java.awt.Window;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Test helper: an elektro with the host's stub, its private parts called by name, and a music
 * clip that records stop.
 */
public class Demo extends AppletHost implements AudioClip {

	public boolean playing;
	public int stops;

	public AudioClip getAudioClip(URL url) {
		return this;
	}

	public void play() {
		playing = true;
	}

	public void loop() {
	}

	public void stop() {
		playing = false;
		stops++;
	}

	static elektro create() {
		elektro app = new elektro();
		app.setStub(new Demo());
		app.init();
		// getAppletContext returns the Demo stub, so music now records play and stop calls.
		app.music = (Demo) app.getAppletContext();
		return app;
	}

	static Object call(elektro app, String name, Object... args) throws Exception {
		for (Method m : elektro.class.getDeclaredMethods()) {
			// Methods are matched by name and argument count only; of two overloads with the same
			// count, whichever is listed first is called.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(app, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int[] white() {
		int[] buffer = new int[500 * 256];
		java.util.Arrays.fill(buffer, 0xFFFFFF);
		return buffer;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls at most 300 times 50 ms, about 15 seconds, and returns quietly when time runs out,
		// so callers assert afterwards.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	static Vector3 v(double x, double y, double z) {
		Vector3 v = new Vector3();
		v.x = x;
		v.y = y;
		v.z = z;
		return v;
	}

	static void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}
}
