/*
 * Tests keyframe tangents on linked ListNode chains, both through SplineTangents directly and
 * through NodeChain.process and Renderer.initialize. node() presets every tangent to (7, 7, 7), so
 * a tangent the code never writes stays visible. chain(max) builds four evenly keyed nodes whose
 * computed x tangents assertComputed checks. The tests cover interior tangents shaped by tension,
 * continuity and bias, end tangents, lists too short to touch, key sorting, and how the renderer's
 * maxKey is raised.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SplineTest {

    private static ListNode node(double key, double x, double y, double z) {
        ListNode n = new ListNode();
        n.key = key;
        n.value = Demo.v(x, y, z);
        // (7, 7, 7) is a marker that no computed tangent in these tests equals.
        n.tangentIn = Demo.v(7, 7, 7);
        n.tangentOut = Demo.v(7, 7, 7);
        return n;
    }

    private static ListNode link(ListNode... ns) {
        // Points each node at the next one and returns the head; the last node's next is left as
        // it was.
        for (int i = 0; i + 1 < ns.length; i++) ns[i].next = ns[i + 1];
        return ns[0];
    }

    private static void near(double x, double y, double z, Vector3 a) {
        assertArrayEquals(new double[] {x, y, z}, new double[] {a.x, a.y, a.z}, 1e-9);
    }

    // Evenly spaced keys 0, max/3, 2max/3, max with x = 0, 1, 2, 10: interior tangents are half of
    // n2 - n0 (1 and 4.5), the start tangent 1 and the end tangent (from the last three) 9.75.
    private static NodeChain chain(double max) {
        NodeChain c = new NodeChain();
        c.head = link(node(0, 0, 0, 0), node(max / 3, 1, 0, 0), node(2 * max / 3, 2, 0, 0), node(max, 10, 0, 0));
        return c;
    }

    private static void assertComputed(NodeChain c) {
        ListNode n = c.head;
        // Only x is checked because chain() puts every node at y = z = 0; the start tangent 1 is
        // n1 - n0.
        assertEquals(1, n.tangentOut.x, 1e-9);
        assertEquals(1, n.next.tangentIn.x, 1e-9);
        assertEquals(4.5, n.next.next.tangentIn.x, 1e-9);
        assertEquals(9.75, n.next.next.next.tangentIn.x, 1e-9);
    }

    @Test
    void interiorTangentsFollowTensionContinuityAndExtra() {
        SplineTangents t = new SplineTangents();
        ListNode n0 = node(0, 0, 0, 0), n1 = node(1, 1, 2, 3), n2 = node(2, 5, -2, 9);
        t.interiorTangent(n0, n1, n2);
        near(2.5, -1, 4.5, n1.tangentIn); // all weights 0.5: half of n2 - n0
        near(2.5, -1, 4.5, n1.tangentOut);

        n0 = node(0, 0, 0, 0);
        n1 = node(1, 1, -1, 2);
        n2 = node(4, 4, -4, 8);
        n1.tension = 0.5;
        n1.continuity = 0.2;
        n1.bias = 0.4;
        t.interiorTangent(n0, n1, n2);
        double tl = 0.75, tr = 1.25; // from the comment
        // With tension 0.5 and continuity 0.2, low = 0.5 * 0.8 * 0.5 = 0.2 and high = 0.5 * 0.8 *
        // 1.5 = 0.6, with bias factors 0.6 and 1.4.
        double low = 0.5 * (1 - 0.2) * (1 - 0.5), high = 0.5 * (1 - 0.2) * (1 + 0.5);
        double biasLow = 1 - 0.4, biasHigh = 1 + 0.4;
        // in = 0.2 * 1.4 * 0.75 + 0.6 * 0.6 * 0.75 * 3 = 0.21 + 0.81 = 1.02, and out = 1.05 + 0.45
        // = 1.5. Because y and z are -1 and 2 times x, they scale the same way.
        double in = low * biasHigh * tl * 1 + high * biasLow * tl * 3; // x steps 1 then 3
        double out = high * biasHigh * tr * 1 + low * biasLow * tr * 3;
        near(in, -in, 2 * in, n1.tangentIn);
        near(out, -out, 2 * out, n1.tangentOut);
    }

    @Test
    void endTangentsScaleByOwnContinuityAndShortListsAreLeftAlone() {
        SplineTangents t = new SplineTangents();
        ListNode n0 = node(0, 0, 0, 0), n1 = node(1, 1, 1, 1), n2 = node(2, 2, 2, 2);
        t.startTangent(n0, n1, n2);
        // With default continuity the start tangent is just n1 - n0 = (1, 1, 1); continuity 0.5
        // halves it.
        near(1, 1, 1, n0.tangentOut);
        n0.continuity = 0.5;
        t.startTangent(n0, n1, n2);
        near(0.5, 0.5, 0.5, n0.tangentOut);
        t.endTangent(n0, n1, n2);
        near(1, 1, 1, n2.tangentIn);
        n2.continuity = 0.5;
        t.endTangent(n0, n1, n2);
        near(0.5, 0.5, 0.5, n2.tangentIn);

        ListNode a = node(0, 0, 0, 0), b = node(1, 3, 3, 3);
        // With only two nodes computeTangents writes nothing, so all four tangents keep the
        // marker.
        t.computeTangents(link(a, b), 2);
        near(7, 7, 7, a.tangentIn);
        near(7, 7, 7, a.tangentOut);
        near(7, 7, 7, b.tangentIn);
        near(7, 7, 7, b.tangentOut);
    }

    @Test
    void processComputesTangentsAndOnlyRaisesMaxKey() {
        Renderer r = new Renderer();
        NodeChain c = chain(30);
        c.process(r);
        // maxKey takes the last key, 30, and size counts the four nodes.
        assertEquals(30, r.maxKey);
        assertEquals(4, c.size);
        assertComputed(c);
        // A chain ending at 12 leaves maxKey at 30, so process only ever raises it.
        chain(12).process(r);
        assertEquals(30, r.maxKey);

        // The same keys in reverse order are sorted before the tangents are computed.
        c.head = link(node(30, 10, 0, 0), node(20, 2, 0, 0), node(10, 1, 0, 0), node(0, 0, 0, 0));
        c.process(r);
        assertComputed(c);
    }

    @Test
    void initializeProcessesEveryMeshLightAndCameraChain() {
        Renderer r = new Renderer();
        // Makes a mesh with three vertices and one segment, then points that segment at vertices
        // 0, 1 and 2.
        r.addSizedObject("m", 3, 1);
        Mesh m = r.lastObject;
        m.segments[0].vertexA = 0;
        m.segments[0].vertexB = 1;
        m.segments[0].vertexC = 2;
        m.vertices[1].x = 1;
        m.vertices[2].y = 1;
        r.addLight("l");
        r.addCamera("c");
        Camera cam = r.lastCamera;
        // Each of the eight chains ends at a different key, 1 to 8. maxKey reaching 8 together
        // with computed tangents on each one shows that initialize processed every chain.
        NodeChain[] chains = {m.xChain = chain(1), m.yChain = chain(2), m.zChain = chain(3),
                r.lastLight.chain = chain(4), cam.chain0 = chain(5), cam.chain1 = chain(6),
                cam.chain2 = chain(7), cam.chain3 = chain(8)};
        r.initialize();
        assertEquals(8, r.maxKey);
        for (NodeChain c : chains) assertComputed(c);
    }
}
