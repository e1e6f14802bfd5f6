/*
 * Rotations are built in rotationMatrix and post-multiplied into matrix through tempMatrix, so
 * each new rotation applies after those already there. translate and scale edit entries of matrix
 * directly. The appliers read matrix and write into objects the caller owns.
 */
import java.applet.Applet;

// 4x4 transform matrix (row vectors, translation in row 3) with rotation,
// scale and point/vector transforms.
public class TransformApplet extends Applet {

    public double[][] matrix;
    /**
     * Scratch for multiply and the rotations; its contents are not kept between calls.
     */
    public double[][] tempMatrix;
    public double[][] rotationMatrix;

    public TransformApplet() {
        matrix = new double[4][4];
        tempMatrix = new double[4][4];
        rotationMatrix = new double[4][4];
        setIdentity();
    }

    public final void setIdentity() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++)
                matrix[i][j] = 0.0;
            matrix[i][i] = 1.0;
        }
    }

    /**
     * Resets the given array in place instead of matrix.
     */
    public final void setIdentity(double[][] m) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++)
                m[i][j] = 0.0;
            m[i][i] = 1.0;
        }
    }

    public final void setMatrix(double[][] src) {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                matrix[i][j] = src[i][j];
    }

    /**
     * matrix becomes matrix · rhs. The product goes to tempMatrix first because later columns
     * still read the original rows; this also lets rhs be matrix itself.
     */
    public final void multiply(double[][] rhs) {
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                tempMatrix[row][col] = matrix[row][0] * rhs[0][col]
                                     + matrix[row][1] * rhs[1][col]
                                     + matrix[row][2] * rhs[2][col]
                                     + matrix[row][3] * rhs[3][col];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                matrix[i][j] = tempMatrix[i][j];
    }

    // --- Transform modifiers ---

    public final void translate(double x, double y, double z) {
        // Adding to row 3 moves points after every earlier transform, like post-multiplying by a
        // translation.
        matrix[3][0] += x;
        matrix[3][1] += y;
        matrix[3][2] += z;
    }

    public final void rotateX(double angle) {
        double costh = Math.cos(angle);
        double sinth = Math.sin(angle);
        setIdentity(rotationMatrix);
        rotationMatrix[1][1] = costh;
        // With row vectors, y becomes y cos - z sin and z becomes y sin + z cos. At pi/2, (0, 1,
        // 0) maps to (0, 0, 1).
        rotationMatrix[1][2] = sinth;
        rotationMatrix[2][1] = -sinth;
        rotationMatrix[2][2] = costh;
        multiply(rotationMatrix);
    }

    public final void rotateY(double angle) {
        double costh = Math.cos(angle);
        double sinth = Math.sin(angle);
        setIdentity(rotationMatrix);
        rotationMatrix[0][0] = costh;
        // x becomes x cos + z sin and z becomes -x sin + z cos. At pi/2, (1, 0, 0) maps to (0, 0,
        // -1).
        rotationMatrix[0][2] = -sinth;
        rotationMatrix[2][0] = sinth;
        rotationMatrix[2][2] = costh;
        multiply(rotationMatrix);
    }

    public final void rotateZ(double angle) {
        double costh = Math.cos(angle);
        double sinth = Math.sin(angle);
        setIdentity(rotationMatrix);
        rotationMatrix[0][0] = costh;
        // x becomes x cos - y sin and y becomes x sin + y cos. At pi/2, (1, 0, 0) maps to (0, 1,
        // 0).
        rotationMatrix[0][1] = sinth;
        rotationMatrix[1][0] = -sinth;
        rotationMatrix[1][1] = costh;
        multiply(rotationMatrix);
    }

    /**
     * Scales columns 0 to 2 of the upper 3x3 only. Row 3 is untouched, so any translation already
     * present is not scaled.
     */
    public final void scale(double x, double y, double z) {
        matrix[0][0] *= x;
        matrix[1][0] *= x;
        matrix[2][0] *= x;
        matrix[0][1] *= y;
        matrix[1][1] *= y;
        matrix[2][1] *= y;
        matrix[0][2] *= z;
        matrix[1][2] *= z;
        matrix[2][2] *= z;
    }

    // --- Transform appliers ---

    public final void transformPoints(Point2[] src, Point2[] dst, int n) {
        for (int i = 0; i < n; i++) {
            Point2 s = src[i];
            double x = s.x, y = s.y, z = s.z;
            Point2 d = dst[i];
            // Full affine transform including row 3. The components were copied first, so src and
            // dst may hold the same objects.
            d.x = x * matrix[0][0] + y * matrix[1][0] + z * matrix[2][0] + matrix[3][0];
            d.y = x * matrix[0][1] + y * matrix[1][1] + z * matrix[2][1] + matrix[3][1];
            d.z = x * matrix[0][2] + y * matrix[1][2] + z * matrix[2][2] + matrix[3][2];
        }
    }

    /**
     * Uses only the 3x3 part, so directions stored in normal are turned but not moved.
     */
    public final void transformVectors(Point2[] src, Point2[] dst, int n) {
        for (int i = 0; i < n; i++) {
            Vector3 s = src[i].normal;
            double x = s.x, y = s.y, z = s.z;
            Vector3 d = dst[i].normal;
            d.x = x * matrix[0][0] + y * matrix[1][0] + z * matrix[2][0];
            d.y = x * matrix[0][1] + y * matrix[1][1] + z * matrix[2][1];
            d.z = x * matrix[0][2] + y * matrix[1][2] + z * matrix[2][2];
        }
    }

    /**
     * Writes the turned start into end of the same segment, without translation. start itself is
     * left unchanged.
     */
    public final void transformSegments(RenderSegment[] src, int n) {
        for (int i = 0; i < n; i++) {
            Vector3 s = src[i].start;
            double x = s.x, y = s.y, z = s.z;
            Vector3 d = src[i].end;
            d.x = x * matrix[0][0] + y * matrix[1][0] + z * matrix[2][0];
            d.y = x * matrix[0][1] + y * matrix[1][1] + z * matrix[2][1];
            d.z = x * matrix[0][2] + y * matrix[1][2] + z * matrix[2][2];
        }
    }

    /**
     * The copies into locals let src and dst be the same vector.
     */
    public final void transformPoint(Vector3 src, Vector3 dst) {
        double x = src.x, y = src.y, z = src.z;
        dst.x = x * matrix[0][0] + y * matrix[1][0] + z * matrix[2][0] + matrix[3][0];
        dst.y = x * matrix[0][1] + y * matrix[1][1] + z * matrix[2][1] + matrix[3][1];
        dst.z = x * matrix[0][2] + y * matrix[1][2] + z * matrix[2][2] + matrix[3][2];
    }
}
