import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * A point light. Renderer writes the camera-space position of an active light into direction;
 * Mesh.shade reads that, or position itself while the light is not active.
 */
public class Light {

	public Light next;
	public NodeChain chain = new NodeChain();
	public Vector3 position = new Vector3();
	public Vector3 direction = new Vector3();
	public boolean active = true;
	public double intensity = 1.0;
	// Colour of each shade 0..255.
	public int[] palette = new int[256];

	public final void setPosition(double x, double y, double z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}

	/**
	 * A palette file holds 256 entries of 3 bytes: red, green and blue.
	 */
	public final void loadPalette(URL base, String name) {
		try {
			DataInputStream in = new DataInputStream(new URL(base, name).openStream());
			for (int i = 0; i < 256; i++)
				palette[i] = (in.readUnsignedByte() << 16) + (in.readUnsignedByte() << 8) + in.readUnsignedByte();
			in.close();
		} catch (IOException e) {
			System.out.println("file:" + name + " not found!");
		}
	}

}
