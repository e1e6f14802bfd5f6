/**
 * Draws one camera-space face (the eye at the origin looking down +z) into a frame buffer,
 * projected in perspective about (centerX, centerY), which Renderer.prepareFrame sets. Faces come
 * far to near, so a later face simply covers an earlier one.
 */
public class Rasterizer {

	public double centerX;
	public double centerY;
	public double[] screenX = new double[3];
	public double[] screenY = new double[3];

	/**
	 * A face goes when all its corners lie outside one of the frustum planes that
	 * Camera.buildFrustum left in camera.frustum, or when any corner lies behind the last one, the
	 * near plane. A mesh with none of the flags 0x07 gets the edges that its segment marks; any
	 * other is filled with the corner values that Mesh.shade wrote, clipped to the buffer.
	 */
	public final void drawFace(int[] buffer, int width, int height, RenderSegment face, Camera camera) {
		Mesh mesh = face.mesh;
		Point2[] corners = { mesh.worldVertices[face.vertexA], mesh.worldVertices[face.vertexB], mesh.worldVertices[face.vertexC] };
		for (int i = 0; i < 5; i++) {
			Sample plane = camera.frustum.samples[i];
			int outside = 0;
			for (int k = 0; k < 3; k++) {
				if (corners[k].x * plane.normal.x + corners[k].y * plane.normal.y + corners[k].z * plane.normal.z < plane.weight)
					outside++;
			}
			if (outside == 3 || (i == 4 && outside > 0))
				return;
		}
		// The half field of view spans half the buffer's width.
		double focal = width / 2.0 / Math.tan(Math.PI * camera.fieldOfView / 360.0);
		for (int k = 0; k < 3; k++) {
			screenX[k] = centerX + focal * corners[k].x / corners[k].z;
			screenY[k] = centerY + focal * corners[k].y / corners[k].z;
		}
		int n = mesh.attributeCount;
		int[] c = face.colors;
		if ((mesh.flags & 0x07) == 0) {
			int color = colorOf(mesh, c[0], c[1], c[2], c[3]);
			if (face.locked)
				drawLine(buffer, width, height, 0, 1, color);
			if (face.highlighted)
				drawLine(buffer, width, height, 1, 2, color);
			if (face.visible)
				drawLine(buffer, width, height, 2, 0, color);
			return;
		}
		double x0 = screenX[0], y0 = screenY[0], x1 = screenX[1], y1 = screenY[1], x2 = screenX[2], y2 = screenY[2];
		double area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
		if (area == 0.0)
			return;
		int minX = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
		int maxX = Math.min(width - 1, (int) Math.floor(Math.max(x0, Math.max(x1, x2))));
		int minY = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
		int maxY = Math.min(height - 1, (int) Math.floor(Math.max(y0, Math.max(y1, y2))));
		for (int y = minY; y <= maxY; y++) {
			double py = y + 0.5;
			for (int x = minX; x <= maxX; x++) {
				double px = x + 0.5;
				// Weights of corners 0 and 1 at the pixel centre; all three are 0..1 inside.
				double w0 = ((x2 - x1) * (py - y1) - (y2 - y1) * (px - x1)) / area;
				double w1 = ((x0 - x2) * (py - y2) - (y0 - y2) * (px - x2)) / area;
				double w2 = 1.0 - w0 - w1;
				if (w0 < 0.0 || w1 < 0.0 || w2 < 0.0)
					continue;
				int color = colorOf(mesh, (int) (w0 * c[0] + w1 * c[n] + w2 * c[2 * n] + 0.5), (int) (w0 * c[1] + w1 * c[n + 1] + w2 * c[2 * n + 1] + 0.5),
						(int) (w0 * c[2] + w1 * c[n + 2] + w2 * c[2 * n + 2] + 0.5), (int) (w0 * c[3] + w1 * c[n + 3] + w2 * c[2 * n + 3] + 0.5));
				int i = y * width + x;
				// Mode 0 puts the colour down; any other mode adds it to what lies beneath.
				buffer[i] = mesh.mode == 0 ? color : add(buffer[i], color);
			}
		}
	}

	/**
	 * The texture at (u, v) for the flags 0x03, else the shade through the palette (grey without
	 * a light), with the highlight added as white.
	 */
	private final int colorOf(Mesh mesh, int u, int v, int shade, int highlight) {
		int color;
		if ((mesh.flags & 0x03) != 0 && mesh.texture != null)
			color = mesh.texture[(v * mesh.textureHeight >> 8) * mesh.textureWidth + (u * mesh.textureWidth >> 8)];
		else if (mesh.palette != null)
			color = mesh.palette[shade];
		else
			color = shade * 0x010101;
		return add(color, highlight * 0x010101);
	}

	/**
	 * Adds channel by channel, each clamped at 255; the top byte is dropped.
	 */
	private final int add(int a, int b) {
		int red = Math.min(255, (a >> 16 & 255) + (b >> 16 & 255));
		int green = Math.min(255, (a >> 8 & 255) + (b >> 8 & 255));
		int blue = Math.min(255, (a & 255) + (b & 255));
		return (red << 16) + (green << 8) + blue;
	}

	private final void drawLine(int[] buffer, int width, int height, int from, int to, int color) {
		double dx = screenX[to] - screenX[from];
		double dy = screenY[to] - screenY[from];
		int steps = (int) Math.max(Math.abs(dx), Math.abs(dy)) + 1;
		for (int i = 0; i <= steps; i++) {
			int x = (int) Math.floor(screenX[from] + dx * i / steps);
			int y = (int) Math.floor(screenY[from] + dy * i / steps);
			if (x >= 0 && x < width && y >= 0 && y < height)
				buffer[y * width + x] = color;
		}
	}

}
