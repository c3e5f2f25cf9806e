/**
 * Exits the application by delegating to Launcher.quit.
 */
public final class ShutdownHelper {

    public static void shutdown() {
        Launcher.quit();
    }
}
