package net.minecraft;

/**
 * Stand-in for Minecraft's chat HUD (class_338): each line it is given is printed to standard output.
 */
public final class class_338 {

    /** Shows a line in the chat. */
    public void method_1812(class_2561 text) {
        System.out.println(text);
    }
}
