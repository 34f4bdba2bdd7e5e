package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's client entrypoint: the loader creates the class named in
 * fabric.mod.json and calls this once.
 */
public interface ClientModInitializer {

    void onInitializeClient();
}
