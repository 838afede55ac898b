// Stand-in for Flutter's engine (io.flutter, served by no registry): the engine's plugins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);

    void removeAll();
}
