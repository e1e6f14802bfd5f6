import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * A triangle mesh of a Renderer: its vertices, their camera-space copies in worldVertices, its
 * faces, its own transforms and the surface settings that shade and the Rasterizer read. flags
 * 0x03 draws the texture, 0x04 fills with the light's palette and 0x08 adds the highlight; with
 * none of 0x07 set, only the face edges marked in the 3DS file are drawn.
 */
public class Mesh {

	public String name;
	public Mesh next;
	public int pointCount;
	public Point2[] vertices;
	public Point2[] worldVertices;
	// The rest shape that commit keeps, read by elektro.deform.
	public Point2[] sourceVertices;
	public int segmentCount;
	public RenderSegment[] segments;
	public boolean hidden;
	public boolean twoSided;
	public boolean needsRebuild;
	public Vector3 position = new Vector3();
	public Vector3 scale = new Vector3();
	public TransformApplet rotation = new TransformApplet();
	public TransformApplet translation = new TransformApplet();
	public NodeChain xChain = new NodeChain();
	public NodeChain yChain = new NodeChain();
	public NodeChain zChain = new NodeChain();
	// Each face corner gets attributeCount values in its segment's colors: texture u and v, shade
	// and highlight, each 0..255.
	public int attributeCount;
	public short[] lightTable;
	public int[] texture;
	public int textureWidth;
	public int textureHeight;
	public int[] palette;
	public int flags;
	public int shading;
	public int mode;
	public int brightness = 255;
	public double specular = 1.0;
	public double roundness = 1.0;
	// A corner takes its vertex normal while that lies within the smoothing angle of the face
	// normal, that is while their dot product is at least smoothLimit. 2 keeps faces flat.
	public double smoothLimit = 2.0;
	public boolean inverted;

	public Mesh() {
		scale(1.0, 1.0, 1.0);
	}

	public final void setAttributeCount(int count) {
		attributeCount = count;
	}

	public final void buildShading(short[] table) {
		lightTable = table;
	}

	public final void prepareBuffers() {
		for (int i = 0; i < segmentCount; i++)
			segments[i].colors = new int[3 * attributeCount];
	}

	/**
	 * Face normals go to each segment's start and the mean of the face normals round a vertex to
	 * its normal, all turned round for an inverted mesh.
	 */
	public final void refresh() {
		for (int i = 0; i < pointCount; i++) {
			vertices[i].normal.x = 0.0;
			vertices[i].normal.y = 0.0;
			vertices[i].normal.z = 0.0;
		}
		for (int i = 0; i < segmentCount; i++) {
			RenderSegment face = segments[i];
			Point2 a = vertices[face.vertexA];
			Point2 b = vertices[face.vertexB];
			Point2 c = vertices[face.vertexC];
			double ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
			double vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
			face.start.x = uy * vz - uz * vy;
			face.start.y = uz * vx - ux * vz;
			face.start.z = ux * vy - uy * vx;
			normalize(face.start, inverted ? -1.0 : 1.0);
			add(a.normal, face.start);
			add(b.normal, face.start);
			add(c.normal, face.start);
		}
		for (int i = 0; i < pointCount; i++)
			normalize(vertices[i].normal, 1.0);
	}

	private final void add(Vector3 sum, Vector3 v) {
		sum.x += v.x;
		sum.y += v.y;
		sum.z += v.z;
	}

	/**
	 * A zero vector is left as it is.
	 */
	private final void normalize(Vector3 v, double sign) {
		double len = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
		if (len > 0.0) {
			v.x *= sign / len;
			v.y *= sign / len;
			v.z *= sign / len;
		}
	}

	private final int clamp(double value) {
		return value < 0.0 ? 0 : value > 255.0 ? 255 : (int) value;
	}

	/**
	 * Works on the camera-space vertices and normals of the frame. A corner's normal is its face
	 * normal moved toward the vertex normal by roundness. Its texture coordinates follow the
	 * normal; its shade sums each light's diffuse term with shading added and brightness applied;
	 * its highlight is the light table entry at the distance of the normal from the half vector
	 * between the light and lightPosition (the eye).
	 */
	public final void shade(Light first, LightPosition lightPosition) {
		palette = first == null ? null : first.palette;
		Vector3 n = new Vector3();
		Vector3 to = new Vector3();
		Vector3 eye = new Vector3();
		for (int i = 0; i < segmentCount; i++) {
			RenderSegment face = segments[i];
			Vector3 f = face.end;
			for (int k = 0; k < 3; k++) {
				Point2 p = worldVertices[k == 0 ? face.vertexA : k == 1 ? face.vertexB : face.vertexC];
				n.x = f.x;
				n.y = f.y;
				n.z = f.z;
				if (f.x * p.normal.x + f.y * p.normal.y + f.z * p.normal.z >= smoothLimit) {
					n.x += roundness * (p.normal.x - f.x);
					n.y += roundness * (p.normal.y - f.y);
					n.z += roundness * (p.normal.z - f.z);
				}
				normalize(n, 1.0);
				double light = shading;
				double highlight = 0.0;
				for (Light l = first; l != null; l = l.next) {
					Vector3 source = l.active ? l.direction : l.position;
					to.x = source.x - p.x;
					to.y = source.y - p.y;
					to.z = source.z - p.z;
					normalize(to, 1.0);
					double diffuse = n.x * to.x + n.y * to.y + n.z * to.z;
					if (diffuse > 0.0) {
						light += diffuse * 255.0 * l.intensity;
						eye.x = lightPosition.x - p.x;
						eye.y = lightPosition.y - p.y;
						eye.z = lightPosition.z - p.z;
						normalize(eye, 1.0);
						add(eye, to);
						normalize(eye, 1.0);
						int col = (int) ((n.x - eye.x + 1.0) * 127.5);
						int row = (int) ((n.y - eye.y + 1.0) * 127.5);
						if (col >= 0 && col < 256 && row >= 0 && row < 256)
							highlight += lightTable[(row << 8) + col] * specular * l.intensity;
					}
				}
				int o = k * attributeCount;
				face.colors[o] = clamp((n.x + 1.0) * 127.5);
				face.colors[o + 1] = clamp((n.y + 1.0) * 127.5);
				face.colors[o + 2] = clamp(light * brightness / 255.0);
				face.colors[o + 3] = (flags & 0x08) != 0 ? clamp(highlight) : 0;
			}
		}
	}

	public final void setPosition(double x, double y, double z) {
		position.x = x;
		position.y = y;
		position.z = z;
		translation.setIdentity();
		translation.translate(x, y, z);
	}

	/**
	 * Angles in radians, turned about x, then y, then z.
	 */
	public final void setRotation(double x, double y, double z) {
		rotation.setIdentity();
		rotation.rotateX(x);
		rotation.rotateY(y);
		rotation.rotateZ(z);
	}

	public final void scale(double x, double y, double z) {
		scale.x = x;
		scale.y = y;
		scale.z = z;
	}

	public final void setTexture(Image image) {
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {
		}
		texture = (int[]) grabber.getPixels();
		textureWidth = grabber.getWidth();
		textureHeight = grabber.getHeight();
	}

	public final void smooth() {
		smooth(180);
	}

	public final void smooth(int angle) {
		smoothLimit = Math.cos(Math.PI * Math.min(angle, 180) / 180.0);
	}

	public final void flatten() {
		smoothLimit = 2.0;
	}

	public final void invert() {
		inverted = !inverted;
	}

	public final void setShading(int shading) {
		this.shading = shading;
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public final void setSpecular(double specular) {
		this.specular = specular;
	}

	public final void setRoundness(double roundness) {
		this.roundness = roundness;
	}

	public final void hide() {
		hidden = true;
	}

	public final void reset() {
		rotation.setIdentity();
		setPosition(0.0, 0.0, 0.0);
		scale(1.0, 1.0, 1.0);
	}

	/**
	 * Moves the vertices so that their mean lies on the mesh's origin, and the mesh by as much, so
	 * that it keeps its place.
	 */
	public final void prepare() {
		double x = 0.0, y = 0.0, z = 0.0;
		for (int i = 0; i < pointCount; i++) {
			x += vertices[i].x / pointCount;
			y += vertices[i].y / pointCount;
			z += vertices[i].z / pointCount;
		}
		for (int i = 0; i < pointCount; i++) {
			vertices[i].x -= x;
			vertices[i].y -= y;
			vertices[i].z -= z;
		}
		setPosition(position.x + x, position.y + y, position.z + z);
	}

	public final void finish() {
		refresh();
	}

	public final void commit() {
		sourceVertices = new Point2[pointCount];
		for (int i = 0; i < pointCount; i++) {
			sourceVertices[i] = new Point2();
			sourceVertices[i].x = vertices[i].x;
			sourceVertices[i].y = vertices[i].y;
			sourceVertices[i].z = vertices[i].z;
		}
	}

}
