package net.minecraft;

/**
 * Stand-in for Minecraft's in-game HUD (class_329): only its chat HUD.
 */
public final class class_329 {

    private final class_338 chat = new class_338();

    /** Returns the chat HUD. */
    public class_338 method_1743() {
        return chat;
    }
}
