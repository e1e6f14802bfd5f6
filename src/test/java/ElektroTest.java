/*
 * Tests elektro through the Demo host. They cover the full start from AppletHost.main up to frames
 * reaching an ImageConsumer, and stop and start replacing the worker thread and stopping the
 * music. They also cover consumer registration and key handling in MainFrame and in the applet,
 * and the frame helpers that reverse, brighten and rotate bands of a 500 x 256 buffer. Every
 * window opened is disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Event;
import java.awt.Frame;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ElektroTest {

	// Records what an ImageProducer sends.
	static class Consumer implements ImageConsumer {
		/**
		 * calls counts setDimensions calls, so a consumer told its size twice shows up; frames
		 * counts only SINGLEFRAMEDONE completions.
		 */
		int width, height, hints, frames, calls;
		ColorModel model;
		int[] pixels;

		public void setDimensions(int w, int h) {
			width = w;
			height = h;
			calls++;
		}

		public void setProperties(Hashtable<?, ?> props) {
		}

		public void setColorModel(ColorModel m) {
			model = m;
		}

		public void setHints(int h) {
			hints = h;
		}

		public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int off, int scan) {
		}

		public void setPixels(int x, int y, int w, int h, ColorModel m, int[] p, int off, int scan) {
			// The clone keeps the pixels as they were at this call, whatever the producer does to
			// its array afterwards.
			pixels = p.clone();
		}

		public void imageComplete(int status) {
			if (status == SINGLEFRAMEDONE)
				frames++;
		}
	}

	@AfterEach
	void close() {
		Demo.closeWindows();
	}

	@Test
	void hostStartsTheDemoAndFramesReachAConsumer() throws Exception {
		// System.out is captured around main so the applet info it prints can be checked, and
		// restored in finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		elektro app = null;
		try {
			AppletHost.main(new String[0]);
			// app stays null if no visible frame holds an elektro, and the next assertion then
			// fails with a NullPointerException.
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && f.getComponentCount() > 0 && f.getComponent(0) instanceof elektro)
					app = (elektro) f.getComponent(0);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(app.getAppletInfo()));
		assertEquals(500, app.canvasWidth);
		assertEquals(256, app.canvasHeight);
		final elektro running = app;
		Demo.waitFor(() -> running.loaded && running.display != null && running.display.fullscreenWindow != null);
		assertTrue(app.display.fullscreenWindow.isVisible());
		Consumer consumer = new Consumer();
		app.startProduction(consumer);
		Demo.waitFor(() -> consumer.frames >= 2);
		app.stop();
		assertTrue(consumer.frames >= 2);
		// The hints must be exactly these four flags together, no more.
		assertEquals(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME, consumer.hints);
		assertEquals(500 * 256, consumer.pixels.length);
		// Only the low 24 bits are compared, so the alpha byte does not count; over 1000 non-white
		// pixels shows a real frame.
		int drawn = 0;
		for (int p : consumer.pixels)
			if ((p & 0xFFFFFF) != 0xFFFFFF)
				drawn++;
		assertTrue(drawn > 1000);
	}

	@Test
	void stopEndsMusicAndThreadAndStartMakesAFreshOne() throws Exception {
		elektro app = Demo.create();
		Frame frame = new Frame();
		frame.add(app);
		frame.setSize(500, 256);
		frame.setVisible(true);
		app.start();
		// Waits for loading and for music to be playing, so the stop below has something to end.
		Demo.waitFor(() -> app.loaded && ((Demo) app.music).playing);
		Thread first = app.thread;
		app.stop();
		// join is bounded at 2 seconds, so a thread that ignores stop fails isAlive rather than
		// hanging the test.
		first.join(2000);
		assertFalse(first.isAlive());
		assertNull(app.thread);
		assertFalse(((Demo) app.music).playing);
		app.start();
		Thread second = app.thread;
		assertNotSame(first, second);
		assertTrue(second.isAlive());
		app.stop();
	}

	@Test
	void consumerIsRegisteredOnceAndCanBeRemoved() {
		elektro app = Demo.create();
		Consumer consumer = new Consumer();
		app.addConsumer(consumer);
		app.startProduction(consumer);
		// addConsumer then startProduction with the same consumer still gives one setDimensions
		// call and one list entry.
		assertEquals(1, consumer.calls);
		assertEquals(1, app.consumers.size());
		assertEquals(500, consumer.width);
		assertEquals(256, consumer.height);
		assertSame(app.colorModel, consumer.model);
		assertTrue(app.isConsumer(consumer));
		app.removeConsumer(consumer);
		assertFalse(app.isConsumer(consumer));
	}

	static Event key(Object target, int id, int key) {
		// A key event at (0, 0) with no modifiers; only the id and key code vary.
		return new Event(target, 0L, id, 0, 0, key, 0);
	}

	@Test
	void mainFrameKeysShowTheOverlayAndShutDown() {
		elektro app = Demo.create();
		MainFrame display = new MainFrame();
		display.start(app);
		display.handleEvent(key(display, Event.KEY_PRESS, 'a'));
		assertTrue(app.keyHeld);
		display.handleEvent(key(display, Event.KEY_RELEASE, 'a'));
		assertFalse(app.keyHeld);
		assertFalse(display.closing);
		// In scene 4 a key release sets closing and keeps the overlay shown; the next key press
		// hides it and stops the music once.
		app.currentScene = 4;
		display.handleEvent(key(display, Event.KEY_RELEASE, 'a'));
		assertTrue(display.closing);
		assertTrue(display.fullscreenWindow.isVisible());
		display.handleEvent(key(display, Event.KEY_PRESS, 'b'));
		assertFalse(display.fullscreenWindow.isVisible());
		assertEquals(1, ((Demo) app.music).stops);

		MainFrame other = new MainFrame();
		other.start(app);
		app.currentScene = 0;
		// Key 27 (Escape) in scene 0 hides this second frame's window and stops the music a second
		// time.
		other.handleEvent(key(other, Event.KEY_PRESS, 27));
		assertFalse(other.fullscreenWindow.isVisible());
		assertEquals(2, ((Demo) app.music).stops);
	}

	@Test
	void appletKeysShowTheOverlayAndQuitFromSceneFour() {
		elektro app = Demo.create();
		app.display = new MainFrame();
		app.display.start(app);
		app.handleEvent(key(app, Event.KEY_PRESS, 'a'));
		assertTrue(app.keyHeld);
		app.handleEvent(key(app, Event.KEY_RELEASE, 'a'));
		assertFalse(app.keyHeld);
		assertFalse(app.closing);
		// The applet's own handleEvent follows the same rule: in scene 4 a release sets closing,
		// and the next press hides the display window and stops the music.
		app.currentScene = 4;
		app.handleEvent(key(app, Event.KEY_RELEASE, 'a'));
		assertTrue(app.closing);
		app.handleEvent(key(app, Event.KEY_PRESS, 'a'));
		assertFalse(app.display.fullscreenWindow.isVisible());
		assertEquals(1, ((Demo) app.music).stops);
	}

	@Test
	void frameHelpersTurnAndBrighten() {
		elektro app = Demo.create();
		int[] from = new int[128000];
		for (int i = 0; i < from.length; i++)
			from[i] = i;
		int[] to = new int[128000];
		app.copyReverse(from, to);
		assertEquals(127999, to[0]);
		assertEquals(0, to[127999]);
		// to[i] is from[127999 - i]: 127999 - 501 is 500 * 256 - 1 - 501.
		assertEquals(500 * 256 - 1 - 501, to[501]);
		from[0] = 0xC80A32;
		app.darkenImage(from, to, 80);
		// Each channel gains 80, capped at 255: red 200 becomes 255, green 10 becomes 90 (0x5A)
		// and blue 50 becomes 130 (0x82).
		assertEquals(0xFF5A82, to[0]);
	}

	@Test
	void bandShiftsMoveRowsAndColumnsRoundWithinTheWaveOffset() throws Exception {
		elektro app = Demo.create();
		int[] from = new int[128000];
		for (int i = 0; i < from.length; i++)
			from[i] = i;
		int[] to = new int[128000];
		// waveOffset bounds each row's or column's shift to 0..59.
		app.waveOffset = 60;
		Demo.call(app, "transposeHorizontalBand", from, to);
		for (int y = 0; y < 256; y++) {
			// The first pixel of a row tells its shift, and every pixel in the row must be read
			// that far to the right, wrapping at 500.
			int shift = to[y * 500] - y * 500;
			assertTrue(shift >= 0 && shift < 60);
			for (int x = 0; x < 500; x++)
				assertEquals(y * 500 + (x + shift) % 500, to[y * 500 + x]);
		}
		Demo.call(app, "transposeVerticalBand", from, to);
		for (int x = 0; x < 500; x++) {
			// Row 0 of a column tells its shift, and every pixel in the column must come from that
			// many rows further down, wrapping at 256.
			int shift = to[x] / 500;
			assertTrue(shift >= 0 && shift < 60);
			for (int y = 0; y < 256; y++)
				assertEquals((y + shift) % 256 * 500 + x, to[y * 500 + x]);
		}
	}
}
