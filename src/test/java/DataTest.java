/*
 * Checks loading. Every stage loads without logged errors, Sprite reads a hand-built stream handed
 * over in small pieces, and stage 1 places every object type except 12.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DataTest extends GameTest {

    @Test
    public void everyLoaderReadsItsDataForEveryStage() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard output is captured because the loaders report failures only by printing.
        System.setOut(new PrintStream(log));
        try {
            canvas = new ThievesDenCanvas(null);
            for (int stage = 1; stage <= 10; stage++) {
                play(stage);
                // A stage that loaded its objects has at least one coin or symbol to take.
                assertTrue(ThievesDenCanvas.coinCount > 0);
            }
        } finally {
            System.setOut(out);
        }
        assertFalse(log.toString(), log.toString().matches("(?s).*(Sprite not load|Error in load map|Init|Exception).*"));
    }

    @Test
    public void spriteKeepsItsOwnFrameCountAndReadsImagesHandedOverInPieces() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        InputStream in = getClass().getResourceAsStream("/tileset.png");
        for (int b; (b = in.read()) >= 0;) {
            png.write(b);
        }
        byte[] image = png.toByteArray();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // 16x8, two main frames, then an alt strip of one frame; both strips use the same image
        data.write(new byte[] { 16, 8, 2, 0, 0, 8, 0, 0, 0, 0, 0, 8, 8, 8, 8, 1 });
        // The image length is written as two bytes, low byte first.
        data.write(new byte[] { (byte) image.length, (byte) (image.length >> 8), 1, 0, 0, 0, 0, 8, 8 });
        data.write(new byte[] { (byte) image.length, (byte) (image.length >> 8) });
        data.write(image);
        data.write(image);
        Sprite sprite = new Sprite(new ByteArrayInputStream(data.toByteArray()) {
            // Each read is capped at 100 bytes, so Sprite must keep reading until a whole image is
            // in.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        assertEquals(2, sprite.frameCount);
        assertArrayEquals(image, sprite.altImageData);
    }

    @Test
    public void stageOneHoldsOneOfEachThing() {
        play(1);
        boolean[] seen = new boolean[14];
        // Covers the 57 fixed object slots plus the effects currently in use.
        for (int i = 0; i < 57 + ObjectManager.effectCount; i++) {
            seen[objects.type[i]] = true;
        }
        for (int type : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13 }) {
            assertTrue("type " + type, seen[type]);
        }
    }
}
