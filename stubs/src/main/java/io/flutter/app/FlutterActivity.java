// Stand-in for the Flutter engine's v1 io.flutter.app.FlutterActivity, which no registry serves.
// It runs no Dart: it holds the messenger the plugins' channels register on, and hands out
// registrars. Assets are looked up under flutter_assets/, where the Flutter tool puts them.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashSet;
import java.util.Set;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final Set<String> plugins = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public BinaryMessenger getMessenger() {
        return messenger;
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return plugins.contains(pluginKey);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (!plugins.add(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public Context activeContext() {
                return FlutterActivity.this;
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public String lookupKeyForAsset(String asset) {
                return "flutter_assets/" + asset;
            }
        };
    }
}
