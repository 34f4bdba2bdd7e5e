package net.minecraft;

import stubs.ClientHost;

/**
 * Stand-in for Minecraft's client play network handler (class_634): plain chat to the game
 * server, shown as the game's echo. Its head runs the mixin handlers that the loader stand-in
 * applied to it.
 */
public class class_634 {

    public void sendChatMessage(String message) {
        if (ClientHost.head(this, "sendChatMessage", message)) return;
        class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43470("<Player> " + message));
    }
}
