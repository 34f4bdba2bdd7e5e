package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Minecraft client (class_310): its one instance, its own thread, and its HUD.
 */
public final class class_310 {

    private static final class_310 INSTANCE = new class_310();

    /** The in-game HUD. */
    public final class_329 field_1705 = new class_329();

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Render thread"));

    private class_310() {}

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Runs the task on the client's own thread. */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    /** Runs the tasks already queued, then ends the client's thread. */
    public void stop() throws InterruptedException {
        thread.shutdown();
        thread.awaitTermination(1, TimeUnit.MINUTES);
    }
}
