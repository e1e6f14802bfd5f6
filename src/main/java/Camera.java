// Look-at camera: builds the view transform from eye, target and roll,
// and the normals of the view frustum planes.
public class Camera {

    public NodeChain chain0;
    public NodeChain chain1;
    public NodeChain chain2;
    public NodeChain chain3;
    /**
     * Starts at 48 in the constructor; nothing in this class reads it.
     */
    public double fieldOfView;
    public Vector3 target;
    public Vector3 eye;

    public Camera next;
    public double roll;
    public TransformApplet view;
    /**
     * buildFrustum writes entries 0 to 4 of this set. Entry 4 faces +z with weight 1, and the four
     * side normals get weight 0.
     */
    public SampleSet frustum = new SampleSet();

    public Camera() {
        chain0 = new NodeChain();
        chain1 = new NodeChain();
        chain2 = new NodeChain();
        chain3 = new NodeChain();
        fieldOfView = 48.0;
        target = new Vector3();
        eye = new Vector3();
        view = new TransformApplet();
    }

    // --- Vector helpers ---

    private final double lengthOf(Vector3 v) {
        return Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }

    private final void normalize(Vector3 v) {
        // A zero-length vector gives 0/0, so all three components become NaN.
        double len = lengthOf(v);
        v.x /= len;
        v.y /= len;
        v.z /= len;
    }

    /**
     * angle is a full angle in degrees, and radx is half of it in radians. At 90 the side normals
     * become (±0.707, 0, 0.707) and the top and bottom ones (0, ±0.894, 0.447).
     * frustum.samples needs at least five entries.
     */
    public final void buildFrustum(double angle) {
        // Degrees are turned into radians and halved in one step. For example, 90 becomes pi/4.
        double radx = Math.PI * angle / 360.0;
        double sinw = Math.sin(radx);
        double cosw = Math.cos(radx);
        frustum.samples[0].weight = 0.0;
        frustum.samples[1].weight = 0.0;
        frustum.samples[2].weight = 0.0;
        frustum.samples[3].weight = 0.0;
        frustum.samples[4].weight = 1.0;
        // As angle shrinks toward 0 the side normals turn toward (±1, 0, 0), and as it grows
        // toward 180 they turn toward +z.
        frustum.samples[0].normal.x = cosw;
        frustum.samples[0].normal.y = 0.0;
        frustum.samples[0].normal.z = sinw;
        frustum.samples[1].normal.x = -cosw;
        frustum.samples[1].normal.y = 0.0;
        frustum.samples[1].normal.z = sinw;
        frustum.samples[2].normal.x = 0.0;
        // Doubling y before normalizing tilts these normals further toward the y axis than the
        // side normals lean toward x.
        frustum.samples[2].normal.y = 2.0 * cosw;
        frustum.samples[2].normal.z = sinw;
        frustum.samples[3].normal.x = 0.0;
        frustum.samples[3].normal.y = -2.0 * cosw;
        frustum.samples[3].normal.z = sinw;
        frustum.samples[4].normal.x = 0.0;
        frustum.samples[4].normal.y = 0.0;
        frustum.samples[4].normal.z = 1.0;
        // Normalizing after all the writes is what turns the doubled y components into unit
        // vectors.
        for (int i = 0; i < 5; ++i)
            normalize(frustum.samples[i].normal);
    }

    public final void updateView() {
        // (dx, dy, dz) is target minus eye, the viewing direction.
        double dx = -(eye.x - target.x);
        double dy = -(eye.y - target.y);
        double dz = -(eye.z - target.z);
        view.setIdentity();
        // Heading about y. Looking along +z gives 0, and along +x gives atan2(1, 0) = pi/2,
        // negated to -pi/2.
        double yaw = -Math.atan2(dx, dz);
        // Measuring against the horizontal length keeps straight up or down at ±pi/2. When eye
        // equals target every atan2 is of (0, 0), which gives 0.
        double pitch = Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
        // Each rotate post-multiplies. With row vectors a point is therefore yawed first, then
        // pitched, then rolled.
        view.rotateY(yaw);
        view.rotateX(pitch);
        view.rotateZ(roll);
        // Row 3 is minus eye times the rotation, so eye times the full matrix lands on the origin.
        view.matrix[3][0] = -(view.matrix[0][0] * eye.x + view.matrix[1][0] * eye.y + view.matrix[2][0] * eye.z);
        view.matrix[3][1] = -(view.matrix[0][1] * eye.x + view.matrix[1][1] * eye.y + view.matrix[2][1] * eye.z);
        view.matrix[3][2] = -(view.matrix[0][2] * eye.x + view.matrix[1][2] * eye.y + view.matrix[2][2] * eye.z);
    }

    /**
     * The view matrix keeps its old value until updateView is called again.
     */
    public final void setEye(double x, double y, double z) {
        eye.x = x;
        eye.y = y;
        eye.z = z;
    }

    public final void setTarget(double x, double y, double z) {
        target.x = x;
        target.y = y;
        target.z = z;
    }
}
