/*
 * Stand-in for the vendor's haptics device player: always available, it keeps its effect, and
 * start and stop only change whether it is playing.
 */
package android.os;

public class HapticPlayer {
    private final DynamicEffect effect;
    private boolean playing;

    public HapticPlayer(DynamicEffect effect) {
        this.effect = effect;
    }

    public static boolean isAvailable() {
        return true;
    }

    public void start(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public DynamicEffect getEffect() {
        return effect;
    }
}
