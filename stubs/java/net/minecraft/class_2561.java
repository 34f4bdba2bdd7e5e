package net.minecraft;

/**
 * Stand-in for Minecraft's chat text (class_2561): plain text only, no styles.
 */
public final class class_2561 {

    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /** Makes a text of a literal string. */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
