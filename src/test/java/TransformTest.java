/*
 * Checks the 4x4 matrices of TransformApplet and the view and frustum that Camera builds. Points
 * are row vectors with the translation in the bottom row, and apply() transforms a Vector3 in
 * place. The tests cover call order for multiply and rotateX, scale keeping the offset row,
 * vectors and segments skipping the translation, and the camera's view matrix and frustum planes.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TransformTest {

    private static void near(double x, double y, double z, Vector3 a) {
        assertArrayEquals(new double[] {x, y, z}, new double[] {a.x, a.y, a.z}, 1e-3);
    }

    private static Vector3 apply(TransformApplet t, double x, double y, double z) {
        Vector3 r = Demo.v(x, y, z);
        // The same vector is passed as both source and result.
        t.transformPoint(r, r);
        return r;
    }

    private static double[][] translation(double x, double y, double z) {
        // The offset sits in the last row, matching the row-vector convention.
        double[][] m = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {x, y, z, 1}};
        return m;
    }

    @Test
    void rotateXTurnsYTowardZAndMultiplyAppliesRhsAfterCurrent() {
        TransformApplet t = new TransformApplet();
        t.rotateX(Math.PI / 2);
        // Turning (0, 1, 0) by PI / 2 about x gives (0, 0, 1).
        near(0, 0, 1, apply(t, 0, 1, 0));
        t.multiply(translation(0, 1, 0)); // rotate, then translate
        // The translation comes after the rotation: (0, 0, 1) + (0, 1, 0).
        near(0, 1, 1, apply(t, 0, 1, 0));
        t.setIdentity();
        t.multiply(translation(0, 1, 0)); // translate, then rotate
        t.rotateX(Math.PI / 2);
        // Here the point is first translated to (0, 2, 0), then rotated to (0, 0, 2).
        near(0, 0, 2, apply(t, 0, 1, 0));
    }

    @Test
    void scaleKeepsOffsetAndVectorsAndSegmentsSkipIt() {
        TransformApplet t = new TransformApplet();
        t.setMatrix(new double[][] {{1, 2, 3, 0}, {4, 5, 6, 0}, {7, 8, 9, 0}, {1, 2, 3, 1}});
        t.scale(2, 3, 4); // output axes of rows 0..2 only; the offset row stays
        assertArrayEquals(new double[][] {{2, 6, 12, 0}, {8, 15, 24, 0}, {14, 24, 36, 0}, {1, 2, 3, 1}},
                t.matrix);

        Point2[] p = {new Point2()};
        p[0].normal = Demo.v(1, 2, 3);
        t.transformVectors(p, p, 1);
        // The upper 3x3 part maps (1, 2, 3) to x = 2 + 16 + 42 = 60, y = 108 and z = 168; the
        // offset row is not added.
        near(60, 108, 168, p[0].normal);

        RenderSegment[] s = {new RenderSegment()};
        s[0].start = Demo.v(1, 2, 3);
        t.transformSegments(s, 1);
        // The transformed start is written to end, and start stays unchanged.
        near(60, 108, 168, s[0].end);
        near(1, 2, 3, s[0].start);
    }

    @Test
    void cameraViewPutsEyeAtOriginAndTargetOnPlusZThenRolls() {
        Camera c = new Camera();
        c.setTarget(0, 0, 5);
        c.updateView();
        double[][] m = c.view.matrix;
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                assertEquals(i == j ? 1 : 0, m[i][j], 1e-12, "identity at " + i + "," + j);

        c.roll = Math.PI / 2;
        c.updateView();
        // A roll of PI / 2 sends the x axis to y.
        near(0, 1, 0, apply(c.view, 1, 0, 0));

        c.setEye(1, 2, 3);
        // The distance is sqrt(9 + 16 + 144) = 13.
        c.setTarget(4, 6, 15); // 13 away
        c.roll = 0.3;
        c.updateView();
        near(0, 0, 0, apply(c.view, 1, 2, 3));
        // The eye maps to the origin and the target to (0, 0, 13), whatever the roll.
        near(0, 0, 13, apply(c.view, 4, 6, 15));
    }

    @Test
    void buildFrustumAt90GivesFrustumPlaneNormals() {
        Camera c = new Camera();
        c.buildFrustum(90);
        Sample[] s = c.frustum.samples;
        near(0.707, 0, 0.707, s[0].normal);
        near(-0.707, 0, 0.707, s[1].normal);
        near(0, 0.894, 0.447, s[2].normal);
        near(0, -0.894, 0.447, s[3].normal);
        near(0, 0, 1, s[4].normal);
        // Only the fifth plane, whose normal is +z, has a non-zero weight.
        assertArrayEquals(new double[] {0, 0, 0, 0, 1},
                new double[] {s[0].weight, s[1].weight, s[2].weight, s[3].weight, s[4].weight});
    }
}
