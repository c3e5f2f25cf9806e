/**
 * Routes a screen event's flags to the renderer and to the play state. Flag 16 or flag 4 calls
 * activate, and any other event calls resume. dispatchSecondary then sets play mode 4 for flag 16,
 * 1 for flag 4, 2 for flag 2 and 3 otherwise. Flag 16 is tested first, so it wins when several
 * flags are set.
 */
public final class InputRouter {

    public static void dispatchPrimary(Screen event) {
        RenderStateFlags renderer = GameApp.getInstance().getRenderFlags();
        if (event.hasFlag(16)) {
            renderer.activate();
        } else if (!event.hasFlag(4)) {
            renderer.resume();
        } else {
            renderer.activate();
        }
        dispatchSecondary(event);
    }

    private static void dispatchSecondary(Screen event) {
        PlayState playState = GameApp.getInstance().getPlayState();
        if (event.hasFlag(16)) {
            playState.setMode(4);
            return;
        }
        if (!event.hasFlag(4)) {
            if (event.hasFlag(2)) {
                playState.setMode(2);
            } else {
                playState.setMode(3);
            }
        } else {
            playState.setMode(1);
        }
    }
}
