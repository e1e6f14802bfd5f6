import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ThresholdCursorTest {

    @Test
    void sceneValuesComeInOrderJustPastTheirThresholdsThenFinishes() {
        ThresholdCursor c = new ThresholdCursor();
        StringBuilder scenes = new StringBuilder();
        int lastAdvance = -1;
        for (int t = 0; t <= 70000; t++) {
            if (c.advanceIfPassed(t)) {
                // Every pair but the last fires on the first call past its own threshold.
                if (!c.finished) assertEquals(c.table[c.index - 1] + 1, t);
                lastAdvance = t;
                if (c.current > 1) scenes.append(c.current).append('@').append(t).append(' ');
            }
        }
        // 99 follows the pair with threshold 65158 (passed at 65159) one call later
        assertEquals("10@22999 20@38410 30@57598 99@65160 ", scenes.toString());
        assertEquals(65160, lastAdvance);
        assertTrue(c.finished);
        assertFalse(c.advanceIfPassed(Integer.MAX_VALUE));
    }
}
