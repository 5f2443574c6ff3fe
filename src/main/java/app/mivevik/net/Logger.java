package app.mivevik.net;

/**
 * Logging hooks; the bodies are empty, so nothing is written.
 */
public abstract class Logger {
    /**
     * Does nothing and never throws, so catch blocks can call it freely.
     */
    public static void logError(Throwable e) {
    }

    public static void logInfo(String s) {
    }
}
