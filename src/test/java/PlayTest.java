/*
 * Plays stage 1 and stage 2 tick by tick. It covers starting a stage, the view, the HUD, walking,
 * jumping, walls and ledges, both kinds of stairs, the block, the plate and the gate, symbols and
 * the exit, tools on breakable cells, and the dragon. put places the player; hold runs ticks with
 * keys held.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Stage 1: the player starts on the upper floor at (88, 112). */
public class PlayTest extends GameTest {

    static int slotOf(int type) {
        // Slots 0 to 2 are skipped, so this finds the first placed object of a type.
        for (int i = 3; i < 80; i++) {
            if (objects.type[i] == type) {
                return i;
            }
        }
        return -1;
    }

    static int tile(int x, int y) {
        TileMap map = ThievesDenCanvas.camera;
        // Adds 8 before dividing into 8-px cells (x 200 gives column 26) and keeps the low ten
        // bits of the map entry.
        return TileMap.tileMap[((y + 8) >> 3) * map.mapCols + ((x + 8) >> 3)] & 0x3ff;
    }

    @Test
    public void startingAStageEmptiesTheToolsAndLoadsMapThenObjects() {
        ThievesDenCanvas.slotFilled[2] = true;
        ThievesDenCanvas.selectedIndex = 2;
        ThievesDenCanvas.hasSelection = true;
        ThievesDenCanvas.coinCount = 7;
        play(1);
        assertFalse(ThievesDenCanvas.slotFilled[2] || ThievesDenCanvas.hasSelection);
        assertEquals(-1, ThievesDenCanvas.selectedIndex);
        // The reset counters end at stage 1's three symbols once the stage is loaded.
        assertEquals(3, ThievesDenCanvas.coinCount);
        assertEquals(3, ThievesDenCanvas.coinTotal);
        assertEquals(0, ThievesDenCanvas.state);
        assertTrue(ThievesDenCanvas.camera.built);
        assertEquals(88, objects.xPos[0]);
        assertEquals(6, cell(200, 120));            // the map's breakable wall
        assertEquals(7, cell(632, 192));            // the block marks its cells after the map loads
        // The view starts with the player on screen.
        assertTrue(88 - TileMap.viewPixelX > 0 && 88 - TileMap.viewPixelX < 176);
    }

    @Test
    public void viewFollowsThePlayerUnlessLocked() {
        play(1);
        put(560, 176, 1);
        int view = TileMap.viewPixelX;
        hold("R", 10);
        assertTrue(TileMap.viewPixelX > view + 16);
        view = TileMap.viewPixelX;
        // With the view locked, followPlayer makes no passes.
        ThievesDenCanvas.cameraLocked = true;
        hold("R", 5);
        assertEquals(view, TileMap.viewPixelX);
        play(2);
        put(400, 208, 1);                           // 13 rows above the bottom of the map
        // Near the bottom of stage 2's map the player must still show above the 16-px HUD bar.
        assertTrue(400 - TileMap.viewPixelX > 0 && 208 - TileMap.viewPixelY > 0 && 208 - TileMap.viewPixelY < 192);
    }

    @Test
    public void hudShowsTheToolsHeldTheChoiceAndTheLastSymbol() {
        play(1);
        hold("R", 30);
        Image screen = Image.createImage(176, 220);
        canvas.paint(screen.getGraphics());
        int[] bar = new int[176 * 16];
        screen.getRGB(bar, 0, 176, 0, 192, 176, 16);
        int[] tools = { 0xc0c0c0, 0xa0a0ff, 0x90d090, 0xff90ff, 0xe0e0e0 };
        for (int i = 0; i < 5; i++) {
            assertEquals(0xff000000 | tools[i], bar[8 * 176 + 10 + i * 20]);
        }
        // Pixel row 1 of the bar lies on the frame drawn round slot 0.
        assertEquals(0xffffff00, bar[1 * 176 + 2]);  // the frame round the first tool
        int[] marks = { 0xff0000, 0xff8000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0xff00ff, 0xffffff };
        assertEquals(0xff000000 | marks[ThievesDenCanvas.lastSymbol], bar[7 * 176 + 150]);
    }

    @Test
    public void walksStopsJumpsAndLands() {
        play(1);
        hold("R", 5);
        // Five ticks at 4 px each take the player from 88 to 108.
        assertEquals(108, objects.xPos[0]);
        hold("", 2);
        assertEquals(2, objects.state[0]);
        assertEquals(108, objects.xPos[0]);
        hold("U", 1);
        int top = 112;
        for (int i = 0; i < 20; i++) {
            hold("", 1);
            top = Math.min(top, objects.yPos[0]);
        }
        // The peak must be more than 17 px above the start of 112 before the player lands back at
        // 112.
        assertTrue(top < 95);
        assertEquals(112, objects.yPos[0]);
        assertEquals(2, objects.state[0]);
    }

    @Test
    public void wallsStopAWalkingPlayerAtFootAndHeadHeight() {
        play(1);
        hold("R", 30);
        assertEquals(184, objects.xPos[0]);         // the breakable wall at foot level
        put(304, 176, 1);
        ThievesDenCanvas.camera.setCellBits(344, 176, 1);   // one cell at head height
        hold("R", 15);
        // The head-height cell stops the player short of x 344.
        assertEquals(328, objects.xPos[0]);
        assertEquals(1, cell(ThievesDenCanvas.camera.mapWidthPx + 8, 120));    // past the right edge
        assertEquals(1, cell(120, ThievesDenCanvas.camera.mapHeightPx + 80));  // and the bottom
    }

    @Test
    public void teetersAtALedgeAndDropsOffIt() {
        play(1);
        put(256, 112, 1);
        // State 8 is the teeter at a ledge.
        assertEquals(8, objects.state[0]);
        hold("", 15);
        assertEquals(248, objects.xPos[0]);
        assertEquals(2, objects.state[0]);
        hold("R", 5);
        hold("", 30);
        assertEquals(176, objects.yPos[0]);
        assertEquals(2, objects.state[0]);
    }

    static void until(String keys, int x, int y) {
        // Gives up after 120 ticks; the asserts below then fail.
        for (int i = 0; i < 120 && (objects.xPos[0] != x || objects.yPos[0] != y || objects.state[0] != 2); i++) {
            hold(keys, 1);
        }
        assertEquals(x, objects.xPos[0]);
        assertEquals(y, objects.yPos[0]);
    }

    @Test
    public void climbsAndDescendsBothKindsOfStairs() {
        play(1);
        put(240, 112, 1);
        hold("D", 2);
        // States 5 and 6 are the two kinds of stairs.
        assertEquals(5, objects.state[0]);
        until("D", 304, 176);
        until("U", 240, 112);
        put(80, 112, 0);
        hold("D", 2);
        assertEquals(6, objects.state[0]);
        until("D", 16, 176);
        until("U", 80, 112);
    }

    @Test
    public void blockPushedOffTheLedgeLandsOnThePlateAndOpensTheGate() {
        play(1);
        assertEquals(1, cell(763, 261));
        put(600, 176, 1);
        hold("R", 6);
        assertEquals(4, objects.state[0]);
        hold("", 40);
        int block = slotOf(8);
        // The block lands with its top 8 px above the plate cell row at y 224.
        assertEquals(216, objects.yPos[block]);
        assertEquals(7, cell(objects.xPos[block], 224));
        assertEquals(1, objects.frame[slotOf(9)]);
        assertEquals(0, cell(763, 261));
        ThievesDenCanvas.camera.setCellState(objects.xPos[block], 224, 0);   // the block taken off
        // Twelve ticks let the plate spring back and the gate close.
        hold("", 12);
        assertEquals(0, objects.frame[slotOf(9)]);
        assertEquals(1, cell(763, 261));
    }

    @Test
    public void aBlockListedBeforeThePlateMovesOnceATickWhilePushed() {
        play(1);
        for (int[] a : new int[][] { objects.xPos, objects.yPos, objects.type }) {
            // Swapping slots 4 and 5 puts the block ahead of the plate in update order.
            int t = a[4]; a[4] = a[5]; a[5] = t;
        }
        for (byte[] a : new byte[][] { objects.state, objects.direction, objects.frameCounter, objects.frame }) {
            byte t = a[4]; a[4] = a[5]; a[5] = t;
        }
        put(600, 176, 1);
        hold("R", 6);
        // Six ticks of pushing should move the block once per tick.
        assertEquals(634, objects.xPos[slotOf(8)]);
    }

    @Test
    public void takingEverySymbolOpensTheExit() {
        play(1);
        put(186, 112, 1);
        assertEquals(2, ThievesDenCanvas.coinCount);
        put(602, 176, 1);
        assertEquals(1, ThievesDenCanvas.coinCount);
        int dragon = 23;
        // Waits until dragon 23 is in state 4 at the west end of its dais, so the symbol beside it
        // can be taken.
        while (objects.state[dragon] != 4 || objects.xPos[dragon] > 470) {
            hold("", 1);
        }
        put(528, 160, 0);
        assertEquals(0, ThievesDenCanvas.coinCount);
        assertEquals(1, objects.state[1]);
        hold("", 5);
        assertTrue(objects.doorOffset > 3);
    }

    @Test
    public void toolsAreTakenChosenAndUsedUpOnBreakableCells() {
        play(1);
        hold("R", 30);
        for (int i = 0; i < 5; i++) {
            assertTrue(ThievesDenCanvas.slotFilled[i]);
        }
        assertEquals(0, ThievesDenCanvas.selectedIndex);
        canvas.keyPressed(Canvas.KEY_STAR);
        // Star from slot 0 wraps to slot 4.
        assertEquals(4, ThievesDenCanvas.selectedIndex);
        canvas.keyPressed(Canvas.KEY_POUND);
        canvas.keyPressed(Canvas.KEY_POUND);
        canvas.keyPressed(Canvas.KEY_POUND);
        // Three pounds from 4 go 0, 1, 2.
        assertEquals(2, ThievesDenCanvas.selectedIndex);
        hold("F", 1);
        hold("", 20);
        assertEquals(1, tile(200, 120));            // the bonus wall shows its bonus tiles
        assertEquals(6, cell(200, 120));
        assertFalse(ThievesDenCanvas.slotFilled[2]);
        // Using slot 2 empties it and moves the choice on to slot 3.
        assertEquals(3, ThievesDenCanvas.selectedIndex);
        hold("F", 1);
        hold("", 20);
        assertEquals(0, cell(200, 120));
        put(200, 112, 1);
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(0, ThievesDenCanvas.selectedIndex);
        hold("F", 1);
        hold("", 20);
        assertEquals(0, cell(216, 144));            // the breakable floor in front
        hold("R", 4);
        hold("", 20);
        // Breaking the floor lets the player drop to the lower floor at 176.
        assertEquals(176, objects.yPos[0]);
    }

    @Test
    public void dragonWalksAndTurnsAtTheDaisEnds() {
        play(1);
        int dragon = 23, least = 999, most = 0;
        for (int i = 0; i < 100; i++) {
            hold("", 1);
            least = Math.min(least, objects.xPos[dragon]);
            most = Math.max(most, objects.xPos[dragon]);
        }
        assertTrue(least >= 452 && least < 470);     // the dais runs from x 456 to 552
        assertTrue(most > 510 && most + 24 <= 556);
    }

    @Test
    public void swordKillsADragonThatSinksAway() {
        play(1);
        put(164, 112, 1);
        assertTrue(ThievesDenCanvas.slotFilled[4]);
        // Waits until the dragon is in state 3 at the east end before the player steps in front of
        // it.
        while (objects.state[23] != 3 || objects.xPos[23] < 490) {
            hold("", 1);
        }
        put(456, 160, 1);
        hold("F", 1);
        hold("", 8);
        // State 6 is the dying dragon, which sinks away over the next 60 ticks.
        assertEquals(6, objects.state[23]);
        hold("", 60);
        assertEquals(0, ObjectManager.enemyCount);
    }

    @Test
    public void touchingADragonRestartsTheStage() {
        play(1);
        put(106, 112, 1);
        assertTrue(ThievesDenCanvas.slotFilled[0]);
        long start = System.currentTimeMillis();
        put(objects.xPos[23], 160, 1);
        // Putting the player on the dragon blocks for more than one 1500 ms splash before the
        // stage restarts.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(88, objects.xPos[0]);
        assertFalse(ThievesDenCanvas.slotFilled[0]);
        // The stage restarts with the tool taken earlier gone and the splash cleared.
        assertEquals(0, canvas.splash);
    }
}
