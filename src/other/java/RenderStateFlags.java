/**
 * Tracks in flags which render resource sets are loaded, so each load or unload runs only once.
 * resume loads one set and sets flag 2, and activate unloads the same ids and clears flag 2.
 * suspend loads another set and sets flag 1, which nothing here clears.
 */
public final class RenderStateFlags {

    public int flags = 0;

    public final void activate() {
        // Unloads only after resume has loaded; a second call does nothing until resume runs
        // again.
        if (Bits.isSet(flags, 2)) {
            GameApp exx = GameApp.getInstance();
            RenderContext gfx = exx.getRenderContext();
            gfx.unload(98307);
            gfx.unload(-2146205668);
            gfx.unload(32769);
            Engine engine = exx.getEngine();
            engine.releaseBuffers();
            engine.releaseCaches();
            engine.loader.release();
            gfx.unload(229383);
            flags = Bits.clear(flags, 2);
        }
    }

    public final void suspend() {
        if (Bits.isClear(flags, 1)) {
            GameApp exx = GameApp.getInstance();
            RenderContext gfx = exx.getRenderContext();
            gfx.load(-2146336741);
            gfx.load(-2146467814);
            Engine engine = exx.getEngine();
            gfx.load(196614);
            engine.loader.prepareBase();
            flags = Bits.set(flags, 1);
        }
    }

    public final void resume() {
        if (Bits.isClear(flags, 2)) {
            GameApp exx = GameApp.getInstance();
            RenderContext gfx = exx.getRenderContext();
            gfx.load(98307);
            gfx.load(-2146205668);
            gfx.load(32769);
            Engine engine = exx.getEngine();
            gfx.load(229383);
            engine.loader.prepareExtra();
            flags = Bits.set(flags, 2);
        }
    }
}
