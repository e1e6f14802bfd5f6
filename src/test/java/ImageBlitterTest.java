import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ImageBlitterTest {

    // Mode 0/1 drawCopy, 2/3 drawBlended, 4/5 drawFaded(255); odd modes take the transparent path
    // with a key that no pixel matches. Sprite 3x3 holds 0xFF000000 | (20 + i), surface 5x4 is 0.
    private static int[] draw(int mode, int x, int y) {
        ImageBlitter b = new ImageBlitter(3, 3);
        for (int i = 0; i < 9; i++) b.pixels[i] = 0xFF000000 | (20 + i);
        b.setSurfaceSize(5, 4);
        b.setSourcePosition(x, y);
        if (mode % 2 == 1) b.setTransparentColor(0x123456);
        int[] s = new int[20];
        if (mode < 2) b.drawCopy(s); else if (mode < 4) b.drawBlended(s); else b.drawFaded(s, 255);
        return s;
    }

    // pairs of (surface index, sprite index); blended at alpha 255 and faded at 255 over black
    // both give channel * 255 >> 8, here 19 + i.
    private static int[] expect(int mode, int... pairs) {
        int[] s = new int[20];
        for (int k = 0; k < pairs.length; k += 2)
            s[pairs[k]] = mode < 2 ? 0xFF000000 | (20 + pairs[k + 1]) : 19 + pairs[k + 1];
        return s;
    }

    @Test
    void everyDrawClipsAtTheSurfaceEdges() {
        for (int m = 0; m < 6; m++) {
            assertArrayEquals(expect(m, 0, 4, 1, 5, 5, 7, 6, 8), draw(m, -1, -1), "left/top " + m);
            assertArrayEquals(expect(m, 13, 0, 14, 1, 18, 3, 19, 4), draw(m, 3, 2), "right/bottom " + m);
            int[][] outside = {{5, 0}, {-3, 0}, {0, 4}, {0, -3}, {9, 0}};
            for (int[] p : outside)
                assertArrayEquals(new int[20], draw(m, p[0], p[1]), "outside " + m);
        }
    }

    @Test
    void transparentColourIsSkippedByRgbOnly() {
        ImageBlitter b = new ImageBlitter(2, 1);
        b.pixels[0] = 0x7F00FF00;
        b.pixels[1] = 0xFF000000; // RGB 0, the default key
        b.setSurfaceSize(2, 1);
        int[] s = {5, 5};
        b.drawCopy(s);
        assertArrayEquals(new int[] {0x7F00FF00, 0xFF000000}, s, "no key set: all copied");
        b.setTransparentColor(0x00FF00);
        s = new int[] {5, 5};
        b.drawCopy(s);
        assertArrayEquals(new int[] {5, 0xFF000000}, s);
        s = new int[] {5, 5};
        b.drawBlended(s);
        assertArrayEquals(new int[] {5, 0}, s);
        s = new int[] {5, 5};
        b.drawFaded(s, 128);
        assertArrayEquals(new int[] {5, 2}, s); // 127 * 5 >> 8
    }

    @Test
    void blendedUsesEachPixelsAlphaAndFadedTheAmount() {
        ImageBlitter b = new ImageBlitter(3, 1);
        b.pixels[0] = 0xFFC8640A; // alpha 255
        b.pixels[1] = 0x00C8C8C8; // alpha 0
        b.pixels[2] = 0x80C800FF; // alpha 128
        b.setSurfaceSize(3, 1);
        int[] s = {0x646464, 0x646464, 0x646464};
        b.drawBlended(s);
        // (src * a + bg * (255 - a)) >> 8 per channel, e.g. red at 128: (25600 + 12700) >> 8 = 149
        assertArrayEquals(new int[] {0xC76309, 0x636363, (149 << 16) | (49 << 8) | 177}, s);

        b.pixels[0] = 0xFFC8C8C8;
        b.pixels[1] = 0x00C80064;
        b.pixels[2] = 0x000000;
        s = new int[] {0xC8C8C8, 0x00C832, 0xC8C8C8};
        b.drawFaded(s, 128);
        // amount 128: source 200 -> 100, surface 200 -> 99, surface 50 -> 24; alpha ignored
        assertArrayEquals(new int[] {0xC7C7C7, (100 << 16) | (99 << 8) | 74, 0x636363}, s);
    }
}
