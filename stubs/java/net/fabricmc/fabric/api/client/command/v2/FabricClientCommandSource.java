package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/**
 * Stand-in for Fabric API's client command source: where a command's feedback goes. The client
 * host stand-in implements it by showing the feedback in the chat HUD.
 */
public interface FabricClientCommandSource {

    void sendFeedback(class_2561 message);
}
