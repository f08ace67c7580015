/*
 * Creates the canvas and starts its game thread once, on the first start, and shows the canvas on
 * every start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ThievesDenMIDlet extends MIDlet {

    private ThievesDenCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new ThievesDenCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
