// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint a launcher calls once.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
