/*
 * Builds small 3DS files in memory, writes each one to a temporary directory and loads it with
 * ThreeDsLoader into a fresh Renderer, then checks the meshes, faces and printed messages. chunk()
 * writes a little-endian 2-byte id and a 4-byte total length that includes its own 6-byte header,
 * followed by the nested parts. values() packs a Float as 4 bytes and an Integer as a 2-byte
 * short. The tests cover the axis swap, dropping of out-of-range faces, a truncated file, the
 * shipped models and two error reports.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ThreeDsLoaderTest {

	@TempDir
	File dir;

	static byte[] chunk(int id, byte[]... parts) {
		// The 6 header bytes count toward the length; for example chunk(0x4140, new byte[8]) is 14
		// bytes long.
		int length = 6;
		for (byte[] p : parts)
			length += p.length;
		ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) id).putInt(length);
		for (byte[] p : parts)
			b.put(p);
		return b.array();
	}

	static byte[] values(Object... v) {
		// Four bytes per value is an upper bound because a short uses only two.
		ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
		for (Object o : v) {
			if (o instanceof Float)
				b.putFloat((Float) o);
			else
				b.putShort(((Integer) o).shortValue());
		}
		// Copying up to position() trims the unused tail; values(3) yields just 2 bytes.
		byte[] out = new byte[b.position()];
		b.rewind();
		b.get(out);
		return out;
	}

	Renderer load(byte[] file) throws Exception {
		Files.write(new File(dir, "m.3ds").toPath(), file);
		Renderer r = new Renderer();
		new ThreeDsLoader().loadFull(r, dir.toURI().toURL(), "m.3ds");
		return r;
	}

	@Test
	void readsNamesVerticesWithTheAxisSwapAndFlaggedFaces() throws Exception {
		// A vertex count of 3 followed by nine floats, three per vertex.
		byte[] vertices = chunk(0x4110, values(3), values(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f));
		// The second face points past the three vertices and is dropped.
		byte[] faces = chunk(0x4120, values(2), values(0, 1, 2, 5, 0, 1, 3, 7));
		// The mesh name is null-terminated, and the 0x4100 chunk nests the vertices, an 8-byte
		// 0x4140 chunk and the faces.
		byte[] mesh = chunk(0x4000, "Box\0".getBytes(), chunk(0x4100, vertices, chunk(0x4140, new byte[8]), faces));
		Renderer r = load(chunk(0x4D4D, chunk(0x0002, values(3, 0)), chunk(0x3D3D, mesh)));
		Mesh m = r.firstObject;
		assertEquals("Box", m.name);
		assertEquals(3, m.pointCount);
		assertEquals(4.0, m.vertices[1].x);
		assertEquals(5.0, m.vertices[1].z);
		// The file's (4, 5, 6) lands as x = 4, z = 5, y = -6: file y becomes z, and file z becomes
		// negated y.
		assertEquals(-6.0, m.vertices[1].y);
		assertEquals(1, m.segmentCount);
		// faceCount includes the dropped face, while segmentCount counts only the one kept.
		assertEquals(2, r.faceCount);
		RenderSegment face = m.segments[0];
		assertEquals(2, face.vertexC);
		// Flags 5 give a face that is locked and visible but not highlighted.
		assertTrue(face.locked);
		assertFalse(face.highlighted);
		assertTrue(face.visible);
		assertSame(m, face.mesh);
	}

	@Test
	void aTruncatedFileKeepsWhatWasReadAndEnds() throws Exception {
		byte[] vertices = chunk(0x4110, values(1), values(1f, 2f, 3f));
		byte[] mesh = chunk(0x4000, "Box\0".getBytes(), chunk(0x4100, vertices, chunk(0x4120, values(1), values(0, 0, 0, 7))));
		byte[] file = chunk(0x4D4D, chunk(0x3D3D, mesh));
		// Cutting 10 bytes ends the 16-byte face chunk early; the timeout fails the test if the
		// loader never returns on that input.
		Renderer r = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> load(Arrays.copyOf(file, file.length - 10)));
		assertEquals(1.0, r.firstObject.vertices[0].x);
		assertEquals(0, r.faceCount);
	}

	@Test
	void loadsTheShippedModels() throws Exception {
		// The models are read from the build output, so they must already be in target/classes.
		URL base = new File("target/classes/").toURI().toURL();
		Renderer r = new Renderer();
		new ThreeDsLoader().load(r, base, "3ds/spheres.3ds");
		assertEquals("GeoSphere0", r.firstObject.name);
		assertEquals("GeoSphere1", r.firstObject.next.name);
		assertEquals("GeoSphere2", r.lastObject.name);
		r = new Renderer();
		new ThreeDsLoader().load(r, base, "3ds/chamf.3ds");
		assertEquals("ChamferBox", r.firstObject.name);
		assertTrue(r.firstObject.pointCount > 0 && r.firstObject.segmentCount > 0);
	}

	@Test
	void reportsMissingFilesAndFilesThatAreNot3ds() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// A top chunk with id 0x1234 is reported as not a 3DS file, and no object is added.
			Renderer r = load(chunk(0x1234, values(0, 0)));
			assertNull(r.firstObject);
			new ThreeDsLoader().load(r, dir.toURI().toURL(), "none.3ds");
		} finally {
			System.setOut(out);
		}
		// The file name and message are printed with no space between them, which is why the test
		// looks for "m.3dsis".
		assertTrue(printed.toString().contains("m.3dsis not a .3ds file."));
		assertTrue(printed.toString().contains("file:none.3ds not found!"));
	}
}
