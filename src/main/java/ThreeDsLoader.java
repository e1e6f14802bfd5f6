/*
 * Reads a 3DS-style chunked binary stream from a URL into a Renderer. parse checks the first
 * header against the main id, then reads chunk headers one after another until bytesRead reaches
 * the main chunk's length. A handled chunk either has its data read or is entered, so its children
 * come next; any other chunk's body is skipped. Names, meshes, vertices and faces go to the
 * renderer's current mesh as they appear, so their order in the file matters.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ThreeDsLoader {

	public DataInputStream input;
	public int bytesRead;
	public ChunkHeader mainChunk;
	public ChunkHeader chunk;
	public ChunkIds chunkIds;
	public boolean chunkHandled;
	public String stringValue;
	public Renderer scene;
	public boolean debug = false;
	public boolean fullLoad;

	/**
	 * bytesRead grows by the bytes actually skipped, so a negative count or the end of the stream
	 * adds nothing.
	 */
	private final void skipBytes(int count) throws IOException {
		bytesRead += input.skipBytes(count);
	}

	private final char readChar() {
		char value = '\0';
		try {
			// A read failure returns '\0' without advancing bytesRead, which ends readString; a
			// negative byte becomes a high char, so byte -1 gives 65535.
			value = (char) input.readByte();
			bytesRead++;
		} catch (IOException e) {
		}
		return value;
	}

	// 3DS data is little-endian; swap the bytes read by DataInputStream
	// A read error or the end of the stream is thrown on to parse, which stops there.
	private final int readShort() throws IOException {
		int raw = input.readUnsignedShort();
		bytesRead += 2;
		// Bytes 01 02 in the file arrive as 258 and swap to 513; results of 32768 and above have
		// 65535 subtracted, so 40000 becomes -25535.
		int value = (raw >> 8 & 0xff) + ((raw & 0xff) << 8);
		if (value >= 32768)
			value -= 65535;
		return value;
	}

	private final int readInt() throws IOException {
		int raw = input.readInt();
		bytesRead += 4;
		int value = (raw >> 24 & 0xff)
				+ ((raw >> 16 & 0xff) << 8)
				+ ((raw >> 8 & 0xff) << 16)
				+ ((raw & 0xff) << 24);
		return value;
	}

	private final void readChunkHeader(ChunkHeader header) throws IOException {
		header.id = readShort();
		header.length = readInt();
		// Folds the signed id back into 0..65534: -25535 becomes 40000, and 513 stays 513.
		header.id += 65535;
		header.id %= 65535;
	}

	private final void readString() {
		stringValue = "";
		char ch;
		while ((ch = readChar()) != '\0') {
			stringValue = stringValue + ch;
		}
		if (debug)
			System.out.println("found object:" + stringValue);
		chunkHandled = true;
	}

	private final void startObject() {
		scene.addObject(stringValue);
		chunkHandled = true;
	}

	private final void readVertices() throws IOException {
		int count = readShort();
		// A negative count, no current mesh, or a mesh that already has vertices skips the rest of
		// the chunk; 8 is the 6-byte header plus the 2-byte count.
		if (count < 0 || scene.lastObject == null || scene.lastObject.vertices != null) {
			skipBytes(chunk.length - 8);
			chunkHandled = true;
			return;
		}
		scene.allocateVertices(count);
		scene.lastObject.pointCount = count;
		for (int i = 0; i < count; i++) {
			// Axes are reordered on the way in: a stored (1, 2, 3) becomes x 1, y -3, z 2.
			scene.lastObject.vertices[i].x = Float.intBitsToFloat(readInt());
			scene.lastObject.vertices[i].z = Float.intBitsToFloat(readInt());
			scene.lastObject.vertices[i].y = -Float.intBitsToFloat(readInt());
		}
		chunkHandled = true;
	}

	private final void readFaces() throws IOException {
		int count = readShort();
		if (count < 0 || scene.lastObject == null || scene.lastObject.vertices == null) {
			skipBytes(chunk.length - 8);
			chunkHandled = true;
			return;
		}
		scene.allocateFaces(count);
		int pointCount = scene.lastObject.pointCount;
		int stored = 0;
		for (int n = 0; n < count; n++) {
			int a = readShort();
			int b = readShort();
			int c = readShort();
			int flags = readShort();
			// Faces with any index outside 0..pointCount-1 are dropped and later faces move up, so
			// segmentCount can end below the allocated count.
			if (a < 0 || a >= pointCount || b < 0 || b >= pointCount || c < 0 || c >= pointCount)
				continue;
			int i = stored++;
			scene.lastObject.segments[i].vertexA = a;
			scene.lastObject.segments[i].vertexB = b;
			scene.lastObject.segments[i].vertexC = c;
			scene.lastObject.segments[i].visible = false;
			scene.lastObject.segments[i].highlighted = false;
			scene.lastObject.segments[i].locked = false;
			// The low three flag bits map to locked, highlighted and visible; flags 5 sets locked
			// and visible.
			if ((flags & 1) == 1)
				scene.lastObject.segments[i].locked = true;
			if ((flags >> 1 & 1) == 1)
				scene.lastObject.segments[i].highlighted = true;
			if ((flags >> 2 & 1) == 1)
				scene.lastObject.segments[i].visible = true;
		}
		// Only the count and the face records are consumed, so any bytes left in this chunk are
		// read next as chunk headers.
		scene.lastObject.segmentCount = stored;
		chunkHandled = true;
	}

	public final void load(Renderer renderer, URL url, String name) {
		fullLoad = true;
		parse(renderer, url, name);
	}

	public final void loadFull(Renderer renderer, URL url, String name) {
		fullLoad = true;
		parse(renderer, url, name);
	}

	private final boolean parse(Renderer renderer, URL url, String name) {
		scene = renderer;
		mainChunk = new ChunkHeader();
		chunk = new ChunkHeader();
		chunkIds = new ChunkIds();
		bytesRead = 0;
		try {
			URL fileUrl = new URL(url, name);
			input = new DataInputStream((InputStream) fileUrl.getContent());
		} catch (IOException e) {
			System.out.println("file:" + name + " not found!");
			return false;
		}
		try {
			chunkHandled = false;
			readChunkHeader(mainChunk);
			if (mainChunk.id != chunkIds.main) {
				System.out.println(name + "is not a .3ds file.");
				input.close();
				return false;
			}
			// Any IOException, including end of stream, leaves the loop through the catch below,
			// and parse still returns true.
			while (bytesRead < mainChunk.length) {
				chunkHandled = false;
				readChunkHeader(chunk);
				if (chunk.id == chunkIds.objectMesh)
					chunkHandled = true;
				if (chunk.id == chunkIds.objectBlock)
					readString();
				if (fullLoad) {
					if (chunk.id == chunkIds.triMesh)
						startObject();
					if (chunk.id == chunkIds.vertexList)
						readVertices();
					if (chunk.id == chunkIds.faceList)
						readFaces();
				}
				if (chunk.id == chunkIds.trackObjName)
					chunkHandled = true;
				// 6 is the header size already counted in bytesRead; a negative remainder skips
				// nothing.
				if (!chunkHandled)
					skipBytes(chunk.length - 6);
			}
			input.close();
		} catch (IOException e) {
		}
		input = null;
		return true;
	}

}
