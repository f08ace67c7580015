/*
 * Drives the menus through soft keys and highlight steps. It checks the main menu and its
 * backdrop, the stage list, the sound toggle and its saving, the help scroll, the about page,
 * exit, and the pause menu's resume and settings.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends GameTest {

    MenuScreen menu() {
        return ThievesDenCanvas.screenManager;
    }

    @Test
    public void opensOnTheMainMenuAndMovesItsHighlight() {
        assertEquals(1, ThievesDenCanvas.state);
        assertEquals(0, menu().screenId);
        assertEquals(5, menu().itemCount);
        Image screen = Image.createImage(176, 220);
        canvas.paint(screen.getGraphics());
        int[] row = new int[176];
        screen.getRGB(row, 0, 176, 0, 28, 176, 1);
        // Pixel row 28 falls in the backdrop's upper bar, drawn because no map is built yet.
        assertEquals(0xff8a5a20, row[88]);          // the backdrop's upper bar
        step(true);
        step(true);
        assertEquals(2, menu().selectedIndex);
        step(false);
        assertEquals(1, menu().selectedIndex);
    }

    @Test
    public void levelSelectOffersTheStagesReachedAndStartsOne() {
        ThievesDenCanvas.savedProgress = 2;
        soft(true);
        assertEquals(5, menu().screenId);
        // Progress 2 offers three stages, with the highlight on the last.
        assertEquals(3, menu().itemCount);
        assertEquals(2, menu().selectedIndex);
        soft(false);
        assertEquals(0, menu().screenId);
        soft(true);
        // Moves up from stage 3 to stage 2 before starting it.
        step(false);
        soft(true);
        assertEquals(0, ThievesDenCanvas.state);
        assertEquals(2, ThievesDenCanvas.stage);
        assertTrue(ThievesDenCanvas.camera.built);
    }

    @Test
    public void soundToggleIsSavedAndReadBackAtStart() {
        step(true);
        soft(true);
        assertEquals(2, menu().screenId);
        assertEquals(2, menu().itemCount);
        soft(true);
        assertTrue(ThievesDenCanvas.settings[0]);
        assertEquals(2, menu().screenId);
        soft(false);
        assertEquals(0, menu().screenId);
        ThievesDenCanvas.settings[0] = false;
        // The new canvas reloads the settings saved when the toggle changed.
        new ThievesDenCanvas(null);
        assertTrue(ThievesDenCanvas.settings[0]);
    }

    @Test
    public void helpScrollsSixRowsAPressAndGoesBack() {
        step(true);
        step(true);
        soft(true);
        assertEquals(3, menu().screenId);
        // Each help line is one menu item.
        assertTrue(menu().itemCount >= 47);
        int before = menu().scrollTarget;
        step(true);
        // One press moves the scroll target by six rows of 15 px, which is 90 px.
        assertEquals(-6 * 15, menu().scrollTarget - before);
        step(false);
        assertEquals(before, menu().scrollTarget);
        soft(false);
        assertEquals(0, menu().screenId);
    }

    @Test
    public void aboutPageGoesBack() {
        for (int i = 0; i < 3; i++) {
            step(true);
        }
        soft(true);
        assertEquals(4, menu().screenId);
        assertEquals(6, menu().itemCount);
        soft(false);
        assertEquals(0, menu().screenId);
    }

    @Test
    public void exitEndsTheMidlet() {
        // A real MIDlet is needed so that exit has a reference to clear.
        canvas = new ThievesDenCanvas(new ThievesDenMIDlet());
        for (int i = 0; i < 4; i++) {
            step(true);
        }
        soft(true);
        assertNull(canvas.midlet);
        // Restarts the headless emulator for the tests that follow.
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system" });
    }

    @Test
    public void pauseMenuResumesPlay() {
        play(1);
        // Moving the player proves that resuming keeps the stage instead of reloading it.
        objects.xPos[0] += 8;
        int x = objects.xPos[0];
        soft(false);
        assertEquals(1, ThievesDenCanvas.state);
        assertEquals(1, menu().screenId);
        soft(true);                                 // 继续
        assertEquals(0, ThievesDenCanvas.state);
        assertEquals(x, objects.xPos[0]);
        soft(true);
        soft(false);                                // back returns 100
        assertEquals(0, ThievesDenCanvas.state);
        soft(true);
        step(true);
        step(true);
        soft(true);                                 // 设置 from the pause menu
        assertEquals(2, menu().screenId);
        // The settings screen shows one item when it is opened from the pause menu.
        assertEquals(1, menu().itemCount);
        soft(false);
        assertEquals(0, ThievesDenCanvas.state);
        // Leaving that settings screen returns straight to play with the map still built.
        assertTrue(ThievesDenCanvas.camera.built);
    }
}
