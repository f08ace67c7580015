/*
 * Plays a short tone on each call to trigger, but only while the sound setting
 * (ThievesDenCanvas.settings[0]) is on.
 */
import javax.microedition.media.Manager;

public final class ImpactSound {

    // A short tone at each tool impact, while sound is on
    public final void trigger() {
        if (ThievesDenCanvas.settings[0]) {
            try {
                Manager.playTone(72, 80, 80);
            } catch (Exception e) {
                System.out.println("trigger: " + e);
            }
        }
    }
}
