/*
 * Covers the end of a stage: the purchase prompt when the next stage has not been paid for, what
 * paying or refusing does, going straight on when progress already covers the stage, the end of
 * the last stage, and saved progress offered at start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest extends GameTest {

    /** Takes stage 1's last symbol and walks into the open exit. */
    static void reachTheExit() {
        play(1);
        // With one coin left, the symbol at (186, 112) is the last, so taking it opens the exit.
        ThievesDenCanvas.coinCount = 1;
        put(186, 112, 1);
        // State 1 on object 1 is the open exit.
        assertEquals(1, objects.state[1]);
        put(800, 256, 1);
    }

    static void assertBackOnTheMainMenuWithNothingSaved() {
        assertEquals(1, ThievesDenCanvas.state);
        assertEquals(0, ThievesDenCanvas.screenManager.screenId);
        assertFalse(ThievesDenCanvas.camera.built);
        assertEquals(0, ThievesDenCanvas.savedProgress);
        // Reading the store back proves that nothing was written.
        ThievesDenCanvas.persistData(true);
        assertEquals(0, ThievesDenCanvas.savedProgress);
    }

    @Test
    public void unpaidOrRefusedPurchaseReturnsToTheMainMenu() {
        reachTheExit();
        assertEquals(200, ThievesDenCanvas.state);
        // The prompt names action type 2 and item 1 for billing.
        assertEquals(2, canvas.actionType);
        assertEquals(1, canvas.actionItem);
        soft(true);
        assertBackOnTheMainMenuWithNothingSaved();
        reachTheExit();
        soft(false);
        assertBackOnTheMainMenuWithNothingSaved();
    }

    @Test
    public void paidPurchaseSavesProgressAndGoesOnToTheNextStage() {
        // Billing answers yes for this test.
        SmsBilling.answerPaid(true);
        reachTheExit();
        soft(true);
        assertEquals(0, ThievesDenCanvas.state);
        assertEquals(1, ThievesDenCanvas.savedProgress);
        hold("", 1);
        assertEquals(2, ThievesDenCanvas.stage);
        assertEquals(1, ThievesDenCanvas.coinCount);
        // A paid purchase goes through savedProgress, not bought.
        assertFalse(ThievesDenCanvas.bought);
        ThievesDenCanvas.savedProgress = 0;
        ThievesDenCanvas.persistData(true);
        assertEquals(1, ThievesDenCanvas.savedProgress);
    }

    @Test
    public void completedStageGoesStraightOn() {
        // Progress already past stage 1 skips the prompt.
        ThievesDenCanvas.savedProgress = 1;
        reachTheExit();
        assertEquals(0, ThievesDenCanvas.state);
        assertEquals(2, ThievesDenCanvas.stage);
    }

    @Test
    public void lastStageEndsTheGameOnTheMainMenu() {
        ThievesDenCanvas.savedProgress = 10;
        play(10);
        put(276, 224, 1);                           // stage 10's symbol
        put(416, 224, 1);                           // its exit
        assertEquals(1, ThievesDenCanvas.state);
        assertEquals(0, ThievesDenCanvas.screenManager.screenId);
        assertFalse(ThievesDenCanvas.camera.built);
    }

    @Test
    public void progressIsReadBackAtStartAndOffered() {
        ThievesDenCanvas.savedProgress = 4;
        ThievesDenCanvas.persistData(false);
        ThievesDenCanvas.savedProgress = 0;
        // The new canvas reads the saved progress in its constructor.
        canvas = new ThievesDenCanvas(null);
        assertEquals(4, ThievesDenCanvas.savedProgress);
        soft(true);
        // Progress 4 offers stages 1 to 5 on the stage list.
        assertEquals(5, ThievesDenCanvas.screenManager.itemCount);
    }
}
