/*
 * Holds a scene as singly linked lists of meshes, lights and cameras, each appended at its tail by
 * the add methods while a loader fills in vertices and faces. initialize must run once everything
 * is added: it sizes the face buffer from faceCount, prepares each mesh, adds a default camera if
 * none exists, processes every key chain and sets prepared. Each frame, render first calls
 * prepareFrame to rebuild flagged meshes and transform them through the last camera. It then calls
 * drawFaces to cull, depth-sort, shade and rasterize. Both frame steps return at once until
 * prepared is set.
 */
import java.applet.Applet;

public class Renderer extends Applet implements Cloneable {

	/**
	 * Running total of faces allocated over all meshes; initialize sizes sortedFaces from it.
	 */
	public int faceCount;
	public int vertexCount;
	/**
	 * Tail of the mesh list; allocateVertices and allocateFaces fill this mesh, so it must exist
	 * before they run.
	 */
	public Mesh lastObject;
	public Mesh firstObject;
	public Light lastLight;
	public Light firstLight;
	public Camera lastCamera;
	public Camera firstCamera;
	public LightPosition lightPosition;
	public int quality;
	/**
	 * Reused each frame; only the first visibleFaceCount entries are current, and they are in
	 * drawing order.
	 */
	public RenderSegment[] sortedFaces;
	public Rasterizer rasterizer;
	public TransformApplet transform;
	public boolean sortFaces;
	public double maxKey;
	public boolean prepared;
	public int visibleFaceCount;
	public short[] lightTable;
	public RenderSegment swapTemp;

	public Renderer() {
		lightPosition = new LightPosition();
		quality = 2000;
		rasterizer = new Rasterizer();
		transform = new TransformApplet();
		sortFaces = true;
		prepared = false;
		lightTable = new short[65536];
		buildLightTable(lightTable, 3.5);
		setLightPosition(0.0, 0.0, 0.0);
	}

	public final void setQuality(int quality) {
		this.quality = quality;
		for (Mesh object = firstObject; object != null; object = object.next) {
			// Stops at segmentCount, which can be lower than segments.length after readFaces drops
			// faces.
			for (int i = 0; i < object.segmentCount; i++) {
				object.segments[i].quality = quality;
			}
		}
	}

	public final void buildLightTable(short[] table, double intensity) {
		for (int row = 0; row < 256; row++) {
			for (int col = 0; col < 256; col++) {
				// Maps row and column from 0..255 onto -1..1 and measures how far inside the unit
				// disc the cell lies. At row 128, column 128 both offsets are about 0.004, dist is
				// nearly 1, and the entry is about 255 * 3.5 = 892, so entries can exceed 255. At
				// row 0, column 0 dist is -1, and the entry is 0.
				double dist = 1.0
						- Math.pow(col / 127.5 - 1.0, 2.0)
						- Math.pow(row / 127.5 - 1.0, 2.0);
				if (dist >= 0.0) {
					table[(row << 8) + col] = (short) (Math.pow(dist, 3.0) * 255.0 * intensity);
				} else {
					table[(row << 8) + col] = 0;
				}
			}
		}
	}

	public final void setLightPosition(double x, double y, double z) {
		lightPosition.x = x;
		lightPosition.y = y;
		lightPosition.z = z;
	}

	/**
	 * Recursive Hoare-style partition that orders faces from largest weight to smallest around the
	 * middle entry's weight.
	 */
	private final void quickSort(int lo, int hi) {
		int left = lo;
		int right = hi;
		double pivot = sortedFaces[(lo + hi) / 2].weight;
		while (true) {
			while (sortedFaces[left].weight > pivot)
				left++;
			while (pivot > sortedFaces[right].weight)
				right--;
			if (left <= right) {
				swapTemp = sortedFaces[right];
				sortedFaces[right] = sortedFaces[left];
				sortedFaces[left] = swapTemp;
				left++;
				right--;
			}
			if (left > right) {
				if (lo < right)
					quickSort(lo, right);
				if (left < hi)
					quickSort(left, hi);
				return;
			}
		}
	}

	private final void collectVisibleFaces() {
		visibleFaceCount = 0;
		for (Mesh object = firstObject; object != null; object = object.next) {
			if (!object.hidden) {
				int segments = object.segmentCount;
				for (int i = 0; i < segments; i++) {
					Point2 va = object.worldVertices[object.segments[i].vertexA];
					Point2 vb = object.worldVertices[object.segments[i].vertexB];
					Point2 vc = object.worldVertices[object.segments[i].vertexC];
					// Cleared for every face first, so afterwards dirty marks exactly the faces
					// placed in sortedFaces.
					object.segments[i].dirty = false;
					// sign of the triple product decides whether the face points to the viewer
					int facingBit = ((va.x * (vb.y * vc.z - vb.z * vc.y)
							- va.y * (vb.x * vc.z - vb.z * vc.x)) < (va.z * (vb.y * vc.x - vb.x * vc.y))) ? 1 : 0;
					// With twoSided set, only faces whose facingBit is 1 pass; with it clear,
					// every face passes.
					boolean visible = (facingBit != 0 && object.twoSided) || !object.twoSided;
					if (visible) {
						object.segments[i].dirty = true;
						sortedFaces[visibleFaceCount] = object.segments[i];
						sortedFaces[visibleFaceCount].center.x = (va.x + vb.x + vc.x) / 3.0;
						sortedFaces[visibleFaceCount].center.y = (va.y + vb.y + vc.y) / 3.0;
						sortedFaces[visibleFaceCount].center.z = (va.z + vb.z + vc.z) / 3.0;
						// weight is three times the mean depth: z values 1, 2 and 3 give center.z
						// 2 and weight 6.
						sortedFaces[visibleFaceCount].weight = va.z + vb.z + vc.z;
						visibleFaceCount++;
					}
				}
			}
		}
		// Sorting needs at least two faces; with sortFaces false, faces stay in mesh order.
		if (visibleFaceCount - 1 > 0 && sortFaces)
			quickSort(0, visibleFaceCount - 1);
	}

	private final void buildTransforms() {
		lastCamera.updateView();
		for (Mesh object = firstObject; object != null; object = object.next) {
			if (!object.hidden) {
				// Sets the rotation, then multiplies by the translation and the camera view, in
				// that call order; hidden meshes keep the previous frame's world vertices.
				transform.setMatrix(object.rotation.matrix);
				transform.multiply(object.translation.matrix);
				transform.multiply(lastCamera.view.matrix);
				transform.transformVectors(object.vertices, object.worldVertices, object.pointCount);
				transform.transformSegments(object.segments, object.segmentCount);
				transform.scale(object.scale.x, object.scale.y, object.scale.z);
				transform.transformPoints(object.vertices, object.worldVertices, object.pointCount);
			}
		}
		for (Light light = firstLight; light != null; light = light.next) {
			if (light.active) {
				transform.setMatrix(lastCamera.view.matrix);
				transform.transformPoint(light.position, light.direction);
			}
		}
	}

	private final void shadeObjects() {
		for (Mesh object = firstObject; object != null; object = object.next) {
			if (!object.hidden)
				object.shade(firstLight, lightPosition);
		}
	}

	public final void drawFaces(int[] buffer, int width, int height) {
		if (!prepared)
			return;
		// Culling and sorting come before shading, so faces are rasterized in sortedFaces order,
		// largest weight first.
		collectVisibleFaces();
		shadeObjects();
		lastCamera.buildFrustum(lastCamera.fieldOfView);
		for (int i = 0; i < visibleFaceCount; i++) {
			rasterizer.drawFace(buffer, width, height, sortedFaces[i], lastCamera);
		}
	}

	private final void refreshObjects() {
		for (Mesh object = firstObject; object != null; object = object.next) {
			// The flag is cleared, so later frames skip this mesh until it is flagged again.
			if (object.needsRebuild) {
				object.refresh();
				object.needsRebuild = false;
			}
		}
	}

	public final void prepareFrame(int centerX, int centerY, double scale) {
		if (!prepared)
			return;
		rasterizer.centerX = centerX;
		rasterizer.centerY = centerY;
		refreshObjects();
		buildTransforms();
	}

	public final void render(int[] buffer, int width, int height, int centerX, int centerY, double scale) {
		prepareFrame(centerX, centerY, scale);
		drawFaces(buffer, width, height);
	}

	public final void initialize() {
		Mesh object;
		setQuality(quality);
		// Must follow all face allocation, because collectVisibleFaces can store up to faceCount
		// faces here and no more.
		sortedFaces = new RenderSegment[faceCount];
		for (object = firstObject; object != null; object = object.next) {
			object.prepareBuffers();
			object.refresh();
		}
		if (firstCamera == null)
			addCamera("jcamera01");
		// Each process call sorts a chain and raises maxKey, so maxKey ends as the largest key
		// over all mesh, light and camera chains.
		for (object = firstObject; object != null; object = object.next) {
			object.xChain.process(this);
			object.yChain.process(this);
			object.zChain.process(this);
		}
		for (Light light = firstLight; light != null; light = light.next) {
			light.chain.process(this);
		}
		for (Camera camera = firstCamera; camera != null; camera = camera.next) {
			camera.chain0.process(this);
			camera.chain1.process(this);
			camera.chain3.process(this);
			camera.chain2.process(this);
		}
		// Set last, so render does nothing until every step above has finished.
		prepared = true;
	}

	public final void copyObject(String sourceName, String name) {
		// findObject falls back to the first mesh, so an unknown name copies that mesh.
		Mesh source = findObject(sourceName);
		addSizedObject(name, source.pointCount, source.segmentCount);
		for (int i = 0; i < source.pointCount; i++) {
			lastObject.vertices[i].x = source.vertices[i].x;
			lastObject.vertices[i].y = source.vertices[i].y;
			lastObject.vertices[i].z = source.vertices[i].z;
			lastObject.worldVertices[i].x = source.worldVertices[i].x;
			lastObject.worldVertices[i].y = source.worldVertices[i].y;
			lastObject.worldVertices[i].z = source.worldVertices[i].z;
		}
		for (int i = 0; i < source.segmentCount; i++) {
			lastObject.segments[i].vertexA = source.segments[i].vertexA;
			lastObject.segments[i].vertexB = source.segments[i].vertexB;
			lastObject.segments[i].vertexC = source.segments[i].vertexC;
			// Only indices and flags are copied; other segment fields keep the values of a freshly
			// allocated segment.
			lastObject.segments[i].visible = source.segments[i].visible;
			lastObject.segments[i].highlighted = source.segments[i].highlighted;
			lastObject.segments[i].locked = source.segments[i].locked;
			lastObject.segments[i].clipBottom = source.segments[i].clipBottom;
			lastObject.segments[i].flags = source.segments[i].flags;
		}
		lastObject.setPosition(source.position.x, source.position.y, source.position.z);
	}

	public final void allocateVertices(int count) {
		// vertexCount totals the vertices of all meshes, while pointCount holds this mesh's count;
		// any earlier arrays of lastObject are replaced.
		vertexCount += count;
		lastObject.pointCount = count;
		lastObject.vertices = new Point2[count];
		lastObject.worldVertices = new Point2[count];
		for (int i = 0; i < count; i++) {
			lastObject.vertices[i] = new Point2();
			lastObject.worldVertices[i] = new Point2();
		}
	}

	/**
	 * faceCount counts every allocated face, even ones readFaces later drops. Each segment's mesh
	 * points back to its owning mesh.
	 */
	public final void allocateFaces(int count) {
		faceCount += count;
		lastObject.segmentCount = count;
		lastObject.segments = new RenderSegment[count];
		for (int i = 0; i < count; i++) {
			lastObject.segments[i] = new RenderSegment();
			lastObject.segments[i].mesh = lastObject;
		}
		lastObject.setAttributeCount(4);
		lastObject.buildShading(lightTable);
	}

	public final void addSizedObject(String name, int vertexCount, int faceCount) {
		// An empty list gets the new mesh as both head and tail; otherwise the new mesh is linked
		// after the old tail.
		if (lastObject == null) {
			lastObject = new Mesh();
			lastObject.next = null;
			firstObject = lastObject;
		} else {
			Mesh object = new Mesh();
			lastObject.next = object;
			lastObject = object;
			lastObject.next = null;
		}
		lastObject.name = name;
		allocateVertices(vertexCount);
		allocateFaces(faceCount);
	}

	public final void addObject(String name) {
		// Same tail append as addSizedObject but without allocation, which the loader's
		// readVertices and readFaces do later.
		if (lastObject == null) {
			lastObject = new Mesh();
			lastObject.next = null;
			firstObject = lastObject;
		} else {
			Mesh object = new Mesh();
			lastObject.next = object;
			lastObject = object;
			lastObject.next = null;
		}
		lastObject.name = name;
	}

	/**
	 * The new camera becomes lastCamera, which is the one used for rendering. Only chain0 and
	 * chain1 are created here.
	 */
	public final void addCamera(String name) {
		if (lastCamera == null) {
			lastCamera = new Camera();
			lastCamera.next = null;
			firstCamera = lastCamera;
		} else {
			Camera camera = new Camera();
			lastCamera.next = camera;
			lastCamera = camera;
			lastCamera.next = null;
		}
		lastCamera.target = new Vector3();
		lastCamera.eye = new Vector3();
		lastCamera.view = new TransformApplet();
		lastCamera.chain0 = new NodeChain();
		lastCamera.chain1 = new NodeChain();
	}

	public final void addLight(String name) {
		if (lastLight == null) {
			lastLight = new Light();
			lastLight.next = null;
			firstLight = lastLight;
		} else {
			Light light = new Light();
			lastLight.next = light;
			lastLight = light;
			lastLight.next = null;
		}
	}

	public final Mesh findObject(String name) {
		for (Mesh object = firstObject; object != null; object = object.next) {
			// name must be non-null. The first match wins; with no match the head is returned,
			// which is null for an empty list.
			if (name.equals(object.name))
				return object;
		}
		return firstObject;
	}

}
