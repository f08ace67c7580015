/*
 * Runs the game as a J2ME canvas with its own thread. Each tick, update advances the current
 * state: menus, play or the purchase prompt. repaint then composes the map, the objects and the
 * HUD on an off-screen buffer and draws any menu or prompt over it. Key events only set static
 * held flags, and update polls them once per tick, so a press takes effect on the next tick. Most
 * game state sits in static fields shared with TileMap, ObjectManager and MenuScreen. persistData
 * loads or saves the progress and settings in a record store.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Owns the game: the map, the objects and the menus. Its thread updates the current state and
 * repaints; paint draws the state into a 176x208 buffer and shows it.
 */
public final class ThievesDenCanvas extends Canvas implements Runnable {

    static TileMap camera;
    static MenuScreen screenManager;
    static ObjectManager objects;
    // Every draw of the map, the objects and the menu frame goes onto this buffer
    static Graphics graphics;
    static Random random = new Random();
    static byte stage = 1;
    // 1 menus, 0 play, 200 the purchase prompt
    static int state = 1;
    /**
     * Set to the stage just paid for and saved as one signed byte by persistData, so only values
     * up to 127 read back unchanged.
     */
    static int savedProgress;
    static boolean cheatUnlocked;
    // Settings toggles; settings[0] is sound
    static boolean[] settings = new boolean[2];
    static boolean bought;
    static int coinCount;
    static int coinTotal;
    /**
     * -1 means no tool is chosen; keyPressed moves it only among the slots that slotFilled marks.
     */
    static int selectedIndex = -1;
    static boolean hasSelection;
    /**
     * Five tool slots; slot i is drawn with objects.sprites[i + 3] in drawHud.
     */
    static boolean[] slotFilled = new boolean[5];
    static int lastSymbol = -1;
    static Sprite symbolSprite;
    static boolean cameraLocked;
    /**
     * Set by keyPressed and keyReleased; update clears the soft-key flags once it acts on them, so
     * one press acts once.
     */
    static boolean upHeld, downHeld, leftHeld, rightHeld, selectHeld, menuHeld, backHeld;

    Sprite hudSprite;
    ImpactSound impactSound = new ImpactSound();
    ThievesDenMIDlet midlet;
    Image buffer = Image.createImage(176, 208);
    // The purchase named by setAction, and the prompt's answer once given
    short actionType, actionItem;
    String promptAnswer;
    /**
     * 0 for none; 1, 2 or 3 picks the failure text, the stage number or the cleared text in paint.
     */
    int splash;

    public ThievesDenCanvas(ThievesDenMIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        graphics = buffer.getGraphics();
        try {
            // One stream holds both sprites back to back, so the HUD sprite must be read before
            // the symbol sprite.
            java.io.InputStream in = getClass().getResourceAsStream("/h");
            hudSprite = new Sprite(in);
            symbolSprite = new Sprite(in);
            in.close();
        } catch (Exception e) {
            System.out.println("Init hud: " + e);
        }
        hudSprite.setPosition(0, 192);
        camera = new TileMap();
        camera.buildBackdrop();
        objects = new ObjectManager(this);
        screenManager = new MenuScreen(this);
        // Loads progress and settings before the first menu is built, so the main menu can offer
        // the stages already reached.
        persistData(true);
        screenManager.loadScreen(0);
    }

    public void run() {
        // The loop ends once update clears midlet when the player exits.
        while (midlet != null) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // Aims for a 60 ms tick. A 20 ms update sleeps 40 ms, and a 58 ms one still sleeps the
            // 5 ms floor.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    final void update() {
        if (state == 1) {
            int result = screenManager.update();
            if (result == 999) {
                ThievesDenMIDlet owner = midlet;
                // midlet is cleared before notifyDestroyed so that run stops at its next check.
                midlet = null;
                owner.notifyDestroyed();
            } else if (screenManager.screenId == 5 && result > 0) {
                stage = (byte) result;
                resetGame();
            } else if (result == 100 || (result == 1 && camera.built)) {
                state = 0;
            }
        } else if (state == 0) {
            if (menuHeld || backHeld) {
                // The flags are cleared so the pause menu does not read the same press on its
                // first tick.
                menuHeld = backHeld = false;
                screenManager.loadScreen(1);
                state = 1;
                return;
            }
            objects.tick();
            followPlayer();
        } else if (state == 200 && (menuHeld || selectHeld || backHeld)) {
            // Back refuses without calling billing, because && stops at the first false operand.
            boolean paid = !backHeld && SmsBilling.purchase(actionType, actionItem);
            menuHeld = selectHeld = backHeld = false;
            if (paid) {
                // State 0 resumes play at the exit; the tests show the next tick moves on to the
                // following stage.
                savedProgress = stage;
                persistData(false);
                state = 0;
                return;
            }
            promptAnswer = "未购买";
            showForAMoment();
            promptAnswer = null;
            // Clearing built makes paint redraw the menu backdrop and stops a later resume of the
            // unfinished stage.
            camera.built = false;
            screenManager.loadScreen(0);
            state = 1;
        }
    }

    // Scrolls the view up to 4 px a tick towards the player, unless the player locked it
    private void followPlayer() {
        // The view aims to put the player 88 px from its left edge and 96 px from its top.
        int dx = objects.xPos[0] - 88 - TileMap.viewPixelX;
        int dy = objects.yPos[0] - 96 - TileMap.viewPixelY;
        // dx and dy are computed once, and each pass needs a larger offset. dx 10 passes at i 0
        // and 1 (10 > 8, 10 > 9) and fails at i 2, so it gives two scrollRight calls; dx 8 gives
        // none, which is the dead zone.
        for (int i = 0; i < 4 && !cameraLocked; i++) {
            if (dx > 8 + i) {
                camera.scrollRight();
            } else if (dx < -8 - i) {
                camera.scrollLeft();
            }
            if (dy > 8 + i) {
                camera.scrollDown();
            } else if (dy < -8 - i) {
                camera.scrollUp();
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // A splash draws only its text on black and skips the buffer for as long as splash is set.
        if (splash != 0) {
            g.setColor(16747008);
            g.drawString(splash == 1 ? "失 败" : splash == 2 ? "第 " + stage + " 关" : "通 关", 88, 96, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        if (state == 1 && !camera.built) {
            camera.drawBackdrop();
            objects.updateSpawns();
        } else if (state == 0) {
            camera.draw();
            objects.render();
            drawHud();
        } else if (state == 200) {
            // The prompt redraws only the bottom bar over the stage left in the buffer.
            hudSprite.draw();
        }
        // While a menu or the prompt is shown over the stage the buffer keeps the stage
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (state == 1) {
            screenManager.paint(g);
        } else if (state == 200) {
            g.setColor(0);
            g.fillRect(8, 72, 160, 48);
            g.setColor(16747008);
            // The outline is one pixel smaller than the fill, so its right and bottom edges fall
            // inside the filled box.
            g.drawRect(8, 72, 159, 47);
            g.drawString(promptAnswer != null ? promptAnswer : "购买下一关?", 88, 88, Graphics.TOP | Graphics.HCENTER);
            g.setColor(65280);
            g.drawString("确定", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", 146, 206, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // The bar along the bottom: the tools held, the selected one framed, and the symbols still
    // needed with the last one taken
    private void drawHud() {
        hudSprite.draw();
        for (int i = 0; i < 5; i++) {
            if (slotFilled[i]) {
                // These sprites are shared with ObjectManager, so their frame, alt frames and
                // position are reset here before each draw. Slot 2, for example, is drawn at x 44.
                Sprite tool = objects.sprites[i + 3];
                tool.frame = 0;
                tool.altFrameCount = 0;
                tool.setPosition(4 + i * 20, 194);
                tool.draw();
            }
        }
        graphics.setColor(16776960);
        if (selectedIndex >= 0) {
            // The frame starts 2 px left of the tool; for slot 2 it spans x 42 to 59.
            graphics.drawRect(2 + selectedIndex * 20, 193, 17, 14);
        }
        graphics.drawString(String.valueOf(coinCount), 172, 207, Graphics.BOTTOM | Graphics.RIGHT);
        if (lastSymbol >= 0) {
            symbolSprite.frame = lastSymbol;
            symbolSprite.setPosition(146, 195);
            symbolSprite.draw();
        }
    }

    protected void keyPressed(int keyCode) {
        setHeld(keyCode, true);
        if (state == 0 && hasSelection && (keyCode == KEY_STAR || keyCode == KEY_POUND)) {
            // Step to the previous or next tool held
            do {
                // Adding 4 mod 5 steps back one slot and adding 1 steps forward: from 0, star
                // gives 4. The loop ends only when it lands on a filled slot.
                selectedIndex = (selectedIndex + (keyCode == KEY_STAR ? 4 : 1)) % 5;
            } while (!slotFilled[selectedIndex]);
        }
    }

    protected void keyReleased(int keyCode) {
        setHeld(keyCode, false);
    }

    private void setHeld(int keyCode, boolean held) {
        // Codes -6 and -7 skip getGameAction so they cannot also map to a direction. Because of
        // the else-if chain, each key sets only one flag.
        int action = keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        // The number keys 2, 8, 4, 6 and 5 work as well as the game actions.
        if (keyCode == KEY_NUM2 || action == UP) {
            upHeld = held;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            downHeld = held;
        } else if (keyCode == KEY_NUM4 || action == LEFT) {
            leftHeld = held;
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            rightHeld = held;
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            selectHeld = held;
        } else if (keyCode == -6) {
            menuHeld = held;
        } else if (keyCode == -7) {
            backHeld = held;
        }
    }

    static void resetGame() {
        // Tools, the choice and the coin counts are cleared before the level loads, so whatever
        // loadLevel sets is kept.
        for (int i = 0; i < 5; i++) {
            slotFilled[i] = false;
        }
        selectedIndex = -1;
        hasSelection = false;
        coinCount = 0;
        coinTotal = 0;
        // The map loads before the objects, because objects such as the block mark their cells on
        // the loaded map.
        camera.loadMap();
        objects.loadLevel();
        // built must be true for a pause-menu resume to return to play.
        camera.built = true;
        state = 0;
    }

    // Loads the progress and settings when load is true, else saves them
    static void persistData(boolean load) {
        try {
            RecordStore store = RecordStore.openRecordStore("thievesden", true);
            // The record is three bytes: progress, settings[0] and settings[1].
            byte[] data = { (byte) savedProgress, (byte) (settings[0] ? 1 : 0), (byte) (settings[1] ? 1 : 0) };
            if (store.getNumRecords() == 0) {
                // A new store gets the current values in both modes, so a first load keeps the
                // defaults.
                store.addRecord(data, 0, 3);
            } else if (load) {
                // Record 1 is the only record, the one added above.
                data = store.getRecord(1);
                savedProgress = data[0];
                settings[0] = data[1] != 0;
                settings[1] = data[2] != 0;
            } else {
                store.setRecord(1, data, 0, 3);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On failure the error is printed and the fields stay as they were.
            System.out.println("persistData: " + e);
        }
    }

    final void setAction(short type, short item) {
        // Kept for the purchase prompt, where update passes both to SmsBilling.purchase.
        actionType = type;
        actionItem = item;
    }

    final void showSplash(int kind) {
        // Blocks the caller for the 1.5 s hold, then clears splash so normal painting resumes.
        splash = kind;
        showForAMoment();
        splash = 0;
    }

    // Paints the screen now and keeps it up for a moment; the caller goes on after
    private void showForAMoment() {
        repaint();
        // Forces paint to run now, before the thread sleeps with the message on screen.
        serviceRepaints();
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
    }
}
