import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DataTest extends GameTest {

    @Test
    public void everyLoaderReadsItsDataForEveryStage() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        try {
            canvas = new ThievesDenCanvas(null);
            for (int stage = 1; stage <= 10; stage++) {
                play(stage);
                assertTrue(ThievesDenCanvas.coinCount > 0);
            }
        } finally {
            System.setOut(out);
        }
        assertFalse(log.toString(), log.toString().matches("(?s).*(Sprite not load|Error in load map|Init|Exception).*"));
    }

    @Test
    public void stageOneHoldsOneOfEachThing() {
        play(1);
        boolean[] seen = new boolean[14];
        for (int i = 0; i < 57 + ObjectManager.effectCount; i++) {
            seen[objects.type[i]] = true;
        }
        for (int type : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13 }) {
            assertTrue("type " + type, seen[type]);
        }
    }
}
