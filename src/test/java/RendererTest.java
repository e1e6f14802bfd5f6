/*
 * Tests Renderer by drawing small scenes into white 500 x 256 buffers and looking at pixels. The
 * scenes are a shipped 3DS sphere and single triangles 100 units in front of a camera at the
 * origin. The triangles use palette fill with shade 200 and no light, which draws grey 200. The
 * tests cover culling, flat shading, marked edges, far-to-near order, the projection centre,
 * lights and highlight, and copying and finding meshes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;

public class RendererTest {

	static final int WHITE = 0xFFFFFF;

	// Adds a triangle at depth z, its corners (-50,-50), (50,-50) and (0,50), all edges marked.
	static Mesh triangle(Renderer r, String name, double z) {
		// Three vertices and one face; lastObject is the mesh just added.
		r.addSizedObject(name, 3, 1);
		Mesh m = r.lastObject;
		double[][] corners = { { -50, -50 }, { 50, -50 }, { 0, 50 } };
		for (int i = 0; i < 3; i++) {
			m.vertices[i].x = corners[i][0];
			m.vertices[i].y = corners[i][1];
			m.vertices[i].z = z;
		}
		m.segments[0].vertexB = 1;
		m.segments[0].vertexC = 2;
		m.segments[0].locked = m.segments[0].highlighted = m.segments[0].visible = true;
		// Without a light the palette is null, so shade 200 at brightness 255 draws grey 200 *
		// 0x010101.
		m.setFlags(0x04);
		m.setShading(200);
		return m;
	}

	// The camera sits at the origin looking down +z with a 90 degree field.
	static int[] draw(Renderer r, int centerX) {
		// initialize runs only once, so draw can be called again on the same renderer with another
		// centre.
		if (!r.prepared)
			r.initialize();
		r.lastCamera.setTarget(0, 0, 1);
		r.lastCamera.fieldOfView = 90;
		int[] buffer = Demo.white();
		r.render(buffer, 500, 256, centerX, 128, 0);
		return buffer;
	}

	static int changed(int[] buffer) {
		int n = 0;
		for (int p : buffer)
			if (p != WHITE)
				n++;
		return n;
	}

	@Test
	void shippedMeshIsDrawnWhereItIsAndNowhereElse() throws Exception {
		Renderer r = new Renderer();
		// Reads the mesh from the build output folder, so the classes must have been built there
		// first.
		new ThreeDsLoader().load(r, new File("target/classes/").toURI().toURL(), "3ds/kugle1.3ds");
		r.firstObject.setFlags(0x04);
		r.firstObject.setShading(100);
		r.initialize();
		r.lastCamera.setEye(0, 0, -200);
		r.lastCamera.setTarget(0, 0, 0);
		r.lastCamera.fieldOfView = 90;
		int[] buffer = Demo.white();
		r.render(buffer, 500, 256, 250, 128, 0);
		// Radius 45 at 200 away with a focal length of 250 spans about 56 pixels.
		int inside = 0;
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 500; x++) {
				double d = Math.hypot(x + 0.5 - 250, y + 0.5 - 128);
				// Pixels beyond radius 60 must stay white; pixels within radius 50 count when they
				// are exactly grey 100. That circle holds about 7850 pixels, so over 7000 means it
				// is nearly full.
				if (d > 60)
					assertEquals(WHITE, buffer[y * 500 + x]);
				if (d < 50 && buffer[y * 500 + x] == 100 * 0x010101)
					inside++;
			}
		}
		assertTrue(inside > 7000);
	}

	@Test
	void hiddenBehindAndOutsideFacesDrawNothing() {
		Renderer r = new Renderer();
		// A hidden mesh, a face behind the eye, a face with one corner behind the near plane, and
		// a face far to the side must each leave the buffer white.
		triangle(r, "t", 100).hide();
		assertEquals(0, changed(draw(r, 250)));
		r = new Renderer();
		triangle(r, "t", -100);
		assertEquals(0, changed(draw(r, 250)));
		r = new Renderer();
		triangle(r, "t", 100).vertices[2].z = -10;
		assertEquals(0, changed(draw(r, 250)));
		r = new Renderer();
		Mesh m = triangle(r, "t", 100);
		for (int i = 0; i < 3; i++)
			m.vertices[i].x += 1000;
		// At depth 100 and focal length 250, x shifted by 1000 lands about 2500 pixels right of
		// the centre, outside the frustum.
		assertEquals(0, changed(draw(r, 250)));
	}

	@Test
	void filledFacesAreShadedAndFlagsZeroDrawsTheMarkedEdges() {
		Renderer r = new Renderer();
		triangle(r, "t", 100);
		int[] filled = draw(r, 250);
		// Focal length 250 puts the corners at (125,3), (375,3) and (250,253).
		assertEquals(200 * 0x010101, filled[128 * 500 + 250]);
		r = new Renderer();
		Mesh m = triangle(r, "t", 100);
		// With flags 0 only edge AB stays marked. It runs from x 125 to 375, about 250 pixels, and
		// the delta of 1 allows rows 2 to 4.
		m.setFlags(0);
		m.segments[0].highlighted = m.segments[0].visible = false;
		int[] edges = draw(r, 250);
		// Only edge AB, along row 3, is marked.
		for (int i = 0; i < edges.length; i++)
			if (edges[i] != WHITE)
				assertEquals(3, i / 500, 1);
		assertTrue(changed(edges) > 240 && changed(edges) < 260);
	}

	@Test
	void facesAreDrawnFarToNear() {
		Renderer r = new Renderer();
		// The near face is drawn last and covers the far one, giving shade clamp(200 * 100 /
		// 255.0) = 78.
		triangle(r, "near", 100).setBrightness(100);
		triangle(r, "far", 200);
		int[] buffer = draw(r, 250);
		assertEquals(200 * 100 / 255 * 0x010101, buffer[128 * 500 + 250]);
	}

	@Test
	void projectionCentreMovesTheDrawing() {
		Renderer r = new Renderer();
		triangle(r, "t", 100);
		int[] centred = draw(r, 250);
		int[] moved = draw(r, 370);
		// A centre 120 pixels further right moves every pixel by 120; x below 380 keeps x + 120
		// inside the row.
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 380; x++)
				assertEquals(centred[y * 500 + x], moved[y * 500 + x + 120]);
	}

	@Test
	void lightsShadeThroughThePaletteAndHighlight() {
		Renderer r = new Renderer();
		r.addLight("l");
		for (int i = 0; i < 256; i++)
			r.lastLight.palette[i] = i << 16;
		r.lastLight.setPosition(0, 0, -1000);
		Mesh m = triangle(r, "t", 100);
		// Inverting turns the face normal toward the eye and the light at z -1000. A diffuse term
		// near 1 gives shade 255 * 128 / 255, about 128, and red 120..128.
		m.invert();
		m.setShading(0);
		m.setBrightness(128);
		int facing = draw(r, 250)[128 * 500 + 250];
		assertEquals(0, facing & 0xFFFF);
		assertTrue((facing >> 16) > 120 && (facing >> 16) <= 128);
		// The eye and the face move past the light, which then lies behind the face.
		r.lastCamera.setEye(0, 0, -2000);
		r.lastCamera.setTarget(0, 0, -1999);
		m.setPosition(0, 0, -2000);
		// prepareFrame and drawFaces are called directly on the already set up renderer; shade 0
		// reads palette[0], which is black.
		r.prepareFrame(250, 128, 0);
		int[] buffer = Demo.white();
		r.drawFaces(buffer, 500, 256);
		assertEquals(0, buffer[128 * 500 + 250]);
		// Not active, its position is taken as camera space, so it lights the face again, and
		// the highlight adds white.
		r.lastLight.active = false;
		// 0x0C is palette fill 0x04 with highlight 0x08, so a blue above 100 can only be the white
		// highlight.
		m.setFlags(0x0C);
		r.prepareFrame(250, 128, 0);
		r.drawFaces(buffer, 500, 256);
		assertTrue((buffer[128 * 500 + 250] & 0xFF) > 100);
	}

	@Test
	void copyObjectCopiesAndFindObjectFallsBackToTheFirst() {
		Renderer r = new Renderer();
		Mesh first = triangle(r, "t", 100);
		first.setPosition(1, 2, 3);
		// No mesh is called missing, so the first mesh is copied. The copy must have its own
		// vertices, faces, position and translation matrix, whose [3][2] holds the z move, and
		// together with the first mesh it makes two faces.
		r.copyObject("missing", "copy");
		Mesh copy = r.lastObject;
		assertNotSame(first, copy);
		assertEquals("copy", copy.name);
		assertEquals(50.0, copy.vertices[1].x);
		assertEquals(2, copy.segments[0].vertexC);
		assertTrue(copy.segments[0].visible);
		assertEquals(3.0, copy.position.z);
		assertEquals(3.0, copy.translation.matrix[3][2]);
		assertSame(copy, r.findObject("copy"));
		assertSame(first, r.findObject("missing"));
		assertEquals(2, r.faceCount);
	}
}
