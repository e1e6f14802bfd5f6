/*
 * Runs each demo scene through the Demo helpers and checks both the rendered pixels and the scene
 * objects left behind. Every test builds a fresh app, calls a load method by name, then renders
 * one or two frames at given times into fresh buffers from Demo.white(). Buffers are read as rows
 * 500 pixels wide, with index y * 500 + x.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ScenesTest {

	/**
	 * Counts pixels whose low 24 bits equal color, so any top byte is ignored.
	 */
	static int count(int[] buffer, int color) {
		int n = 0;
		for (int p : buffer)
			if ((p & 0xFFFFFF) == color)
				n++;
		return n;
	}

	@Test
	void waterIsDeformedAndDrawnTexturedRightOfCentreUnderTheBlobs() throws Exception {
		elektro app = Demo.create();
		Demo.call(app, "loadScene1");
		int[] first = Demo.white();
		Demo.call(app, "scene1", 0.0, first);
		Mesh water = app.waterScene.findObject("GeoSphere0");
		assertEquals(0.5, water.scale.x);
		assertNotEquals(water.sourceVertices[0].x, water.vertices[0].x);
		long sum = 0;
		int n = 0;
		for (int i = 0; i < first.length; i++) {
			if (first[i] == 0x3070B0) {
				// i % 500 is the pixel's column, so sum / n below is the mean x of the
				// water-coloured pixels.
				sum += i % 500;
				n++;
			}
		}
		// More than 500 pixels keeps the mean from resting on a few stray hits.
		assertTrue(n > 500);
		// The projection centre lies 120 right of the buffer's.
		assertEquals(370, sum / n, 30);
		// blob1 at (50, 68) is drawn last, over the faded blob2 row.
		assertEquals(0x6080A0, first[100 * 500 + 60]);
		int[] later = Demo.white();
		Demo.call(app, "scene1", 40.0, later);
		// At time 40 the deformed water covers a different area, so its pixel count changes.
		assertNotEquals(n, count(later, 0x3070B0));
	}

	@Test
	void spheresAreLitBlueAndSnapshotEveryTwoSeconds() throws Exception {
		elektro app = Demo.create();
		Demo.call(app, "loadScene3");
		// Moving lastTimeMs 2500 ms back makes over two seconds seem to have passed, so this
		// scene3 call takes a snapshot into fadeBuffer.
		app.lastTimeMs = (int) System.currentTimeMillis() - 2500;
		app.lastFadeTime = (int) System.currentTimeMillis();
		int[] buffer = Demo.white();
		Demo.call(app, "scene3", 0.0, buffer);
		int blue = 0;
		// Counts pixels in the 100 by 56 block whose blue byte exceeds their red byte by more than
		// 40.
		for (int y = 100; y < 156; y++)
			for (int x = 200; x < 300; x++)
				if ((buffer[y * 500 + x] & 0xFF) > (buffer[y * 500 + x] >> 16 & 0xFF) + 40)
					blue++;
		assertTrue(blue > 1000);
		// At least 500 non-white pixels in fadeBuffer show that the snapshot was written.
		assertTrue(app.fadeBuffer.length - count(app.fadeBuffer, 0xFFFFFF) > 500);
		for (Mesh m = app.sphereScene.firstObject; m != null; m = m.next)
			assertEquals(0x0004, m.flags);
	}

	@Test
	void oneCubeLayerTurnsAndBrightens() throws Exception {
		elektro app = Demo.create();
		Demo.call(app, "loadScene1");
		Demo.call(app, "loadScene2");
		// The first object is skipped by the loop below, which counts only the cubes after it.
		assertTrue(app.chamferScene.firstObject.hidden);
		int[] buffer = Demo.white();
		// spinIndexY starts at 0, so the y == 0 layer turns; at a quarter of PI it is brightest.
		Demo.call(app, "scene2", 40 * Math.PI / 4, buffer);
		int meshes = 0;
		int bright = 0;
		for (Mesh m = app.chamferScene.firstObject.next; m != null; m = m.next, meshes++) {
			if (m.brightness == 0xFF) {
				bright++;
				assertEquals(-200.0, m.position.y, 1e-9);
				// Time 40 * PI / 4 turns the layer by PI / 4, so the angle is time / 40 and the
				// first matrix entry is its cosine.
				assertEquals(Math.cos(Math.PI / 4), m.rotation.matrix[0][0], 1e-9);
			} else {
				assertEquals(0x80, m.brightness);
			}
		}
		assertEquals(27, meshes);
		// 27 cubes form a 3 by 3 by 3 block, and 9 bright ones make exactly one layer.
		assertEquals(9, bright);
		int red = 0;
		for (int p : buffer)
			if ((p >> 16 & 0xFF) > (p & 0xFF) + 60)
				red++;
		assertTrue(red > 5000);
	}

	@Test
	void wireSphereTurnsAsItsEdges() throws Exception {
		elektro app = Demo.create();
		Demo.call(app, "loadScene4");
		int[] first = Demo.white();
		Demo.call(app, "scene4", 0.0, first);
		int[] later = Demo.white();
		Demo.call(app, "scene4", 50.0, later);
		// More than 300 black pixels show that the edges were drawn.
		assertTrue(count(first, 0) > 300);
		assertFalse(java.util.Arrays.equals(first, later));
		// Inside the sphere, between its edges, the background shows.
		assertTrue(count(first, 0xFFFFFF) > 100000);
	}
}
