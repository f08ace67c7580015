/*
 * Shared test setup. The headless emulator starts once per JVM, and before each test the game's
 * static state is reset and a fresh canvas is built with no MIDlet. The helpers drive
 * canvas.update directly instead of the game thread: hold sets the direction and fire flags for a
 * number of ticks, soft presses a soft key until update takes it, and put places the player and
 * centres the view.
 */
import org.junit.Before;
import org.junit.BeforeClass;

/** Starts MicroEmulator's headless phone once, and a fresh game before each test. */
public abstract class GameTest {

    static ThievesDenCanvas canvas;
    static ObjectManager objects;

    @BeforeClass
    public static void boot() {
        // camera stays null until a canvas has been built, so the emulator starts only once per
        // JVM.
        if (ThievesDenCanvas.camera == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system" });
        }
    }

    @Before
    public void newGame() {
        ThievesDenCanvas.savedProgress = 0;
        ThievesDenCanvas.settings = new boolean[2];
        ThievesDenCanvas.stage = 1;
        ThievesDenCanvas.state = 1;
        ThievesDenCanvas.bought = false;
        ThievesDenCanvas.lastSymbol = -1;
        keys("");
        // The cleared progress and settings are written to the store so the new canvas reads them
        // back.
        ThievesDenCanvas.persistData(false);
        // Purchases are refused unless a test asks otherwise.
        SmsBilling.answerPaid(false);
        canvas = new ThievesDenCanvas(null);
        objects = ThievesDenCanvas.objects;
    }

    /** Holds the keys named (U D L R F, fire) for n ticks of the game loop. */
    static void hold(String held, int n) {
        for (int i = 0; i < n; i++) {
            keys(held);
            canvas.update();
        }
        keys("");
    }

    static void keys(String held) {
        ThievesDenCanvas.upHeld = held.contains("U");
        ThievesDenCanvas.downHeld = held.contains("D");
        ThievesDenCanvas.leftHeld = held.contains("L");
        ThievesDenCanvas.rightHeld = held.contains("R");
        ThievesDenCanvas.selectHeld = held.contains("F");
        ThievesDenCanvas.menuHeld = false;
        ThievesDenCanvas.backHeld = false;
    }

    /** Presses a soft key, left (confirm) or right (back), and runs the loop until it is taken. */
    static void soft(boolean left) {
        for (int i = 0; i < 15; i++) {
            // |= keeps the key pressed on every tick until update clears the flag; 15 ticks
            // without that fail the test.
            ThievesDenCanvas.menuHeld |= left;
            ThievesDenCanvas.backHeld |= !left;
            canvas.update();
            if (!ThievesDenCanvas.menuHeld && !ThievesDenCanvas.backHeld) {
                return;
            }
        }
        throw new AssertionError("soft key not taken");
    }

    /** Moves the menu highlight one row down (or up). */
    static void step(boolean down) {
        hold("", 5);
        hold(down ? "D" : "U", 1);
    }

    static void play(int stage) {
        ThievesDenCanvas.stage = (byte) stage;
        ThievesDenCanvas.resetGame();
        hold("", 1);
    }

    static void put(int x, int y, int direction) {
        objects.xPos[0] = x;
        objects.yPos[0] = y;
        objects.direction[0] = (byte) direction;
        objects.state[0] = 2;
        // Converts pixels to 8-px cells and centres the view: x 186 gives column 23 - 11 = 12.
        ThievesDenCanvas.camera.initView((x >> 3) - 11, (y >> 3) - 12);
        // One tick lets pickups and collisions at the new spot happen.
        hold("", 1);
    }

    static int cell(int x, int y) {
        return ThievesDenCanvas.camera.getCellType(x, y);
    }
}
