// Look-at camera: builds the view transform from eye, target and roll,
// and the normals of the view frustum planes.
public class Camera {

    public NodeChain scratch0;
    public NodeChain scratch1;
    public NodeChain scratch2;
    public NodeChain scratch3;
    public double fieldOfView;
    public Vector3 target;
    public Vector3 eye;

    public Camera next;
    public double roll;
    public TransformApplet renderer;
    public SampleSet mesh = new SampleSet();

    public Camera() {
        new Vector3();
        scratch0 = new NodeChain();
        scratch1 = new NodeChain();
        scratch2 = new NodeChain();
        scratch3 = new NodeChain();
        fieldOfView = 48.0;
        target = new Vector3();
        eye = new Vector3();
        renderer = new TransformApplet();
        scratch0 = new NodeChain();
        scratch1 = new NodeChain();
    }

    // --- Vector helpers ---

    private final double lengthOf(Vector3 v) {
        return Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }

    /**
     * A zero-length vector gives NaN components.
     */
    private final void normalize(Vector3 v) {
        double len = lengthOf(v);
        v.x /= len;
        v.y /= len;
        v.z /= len;
    }

    /**
     * angle is a full angle in degrees, and radx is half of it in radians. At 90 the side normals
     * become (±0.707, 0, 0.707) and the top and bottom ones (0, ±0.894, 0.447). mesh.samples needs
     * at least five entries.
     */
    public final void buildMesh(double angle) {
        double radx = Math.PI * angle / 360.0;
        double sinw = Math.sin(radx);
        double cosw = Math.cos(radx);
        mesh.samples[0].weight = 0.0;
        mesh.samples[1].weight = 0.0;
        mesh.samples[2].weight = 0.0;
        mesh.samples[3].weight = 0.0;
        mesh.samples[4].weight = 1.0;
        mesh.samples[0].normal.x = cosw;
        mesh.samples[0].normal.y = 0.0;
        mesh.samples[0].normal.z = sinw;
        mesh.samples[1].normal.x = -cosw;
        mesh.samples[1].normal.y = 0.0;
        mesh.samples[1].normal.z = sinw;
        mesh.samples[2].normal.x = 0.0;
        mesh.samples[2].normal.y = 2.0 * cosw;
        mesh.samples[2].normal.z = sinw;
        mesh.samples[3].normal.x = 0.0;
        mesh.samples[3].normal.y = -2.0 * cosw;
        mesh.samples[3].normal.z = sinw;
        mesh.samples[4].normal.x = 0.0;
        mesh.samples[4].normal.y = 0.0;
        mesh.samples[4].normal.z = 1.0;
        for (int i = 0; i < 5; ++i)
            normalize(mesh.samples[i].normal);
    }

    /**
     * Rotations are post-multiplied, so points get yaw first, then pitch, then roll. Yaw and pitch
     * turn the eye-to-target direction onto +z. An eye at the origin looking at (0,0,5) with roll
     * 0 gives the identity.
     */
    public final void updateView() {
        TransformApplet matrix = renderer;
        double dx = -(eye.x - target.x);
        double dy = -(eye.y - target.y);
        double dz = -(eye.z - target.z);
        // Reset first, because the rotate methods accumulate onto the current matrix.
        matrix.setIdentity();
        double yaw = -Math.atan2(dx, dz);
        double pitch = Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
        matrix.rotateY(yaw);
        matrix.rotateX(pitch);
        matrix.rotateZ(roll);
        // The translation row is -(eye * rotation), so the eye lands on the origin.
        matrix.matrix[3][0] = -(matrix.matrix[0][0] * eye.x + matrix.matrix[1][0] * eye.y + matrix.matrix[2][0] * eye.z);
        matrix.matrix[3][1] = -(matrix.matrix[0][1] * eye.x + matrix.matrix[1][1] * eye.y + matrix.matrix[2][1] * eye.z);
        matrix.matrix[3][2] = -(matrix.matrix[0][2] * eye.x + matrix.matrix[1][2] * eye.y + matrix.matrix[2][2] * eye.z);
    }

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
