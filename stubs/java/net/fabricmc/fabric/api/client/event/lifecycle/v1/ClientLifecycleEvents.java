package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/**
 * Stand-in for Fabric API's client lifecycle events: only the one fired as the client stops.
 */
public final class ClientLifecycleEvents {

    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>();

    private ClientLifecycleEvents() {}

    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
