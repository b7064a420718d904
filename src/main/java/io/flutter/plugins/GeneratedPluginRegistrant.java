package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;
import com.allara.tbaudioplugin.TbAudioPlugin;
import com.allara.teamworkchannelplugin.TeamworkChannelPlugin;

/**
 * Generated file. Do not edit.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(PluginRegistry registry) {
    if (alreadyRegisteredWith(registry)) {
      return;
    }
    TeamworkChannelPlugin.registerWith(registry.registrarFor("com.allara.teamworkchannelplugin.TeamworkChannelPlugin"));
    TbAudioPlugin.registerWith(registry.registrarFor("com.allara.tbaudioplugin.TbAudioPlugin"));
  }

  private static boolean alreadyRegisteredWith(PluginRegistry registry) {
    final String key = GeneratedPluginRegistrant.class.getCanonicalName();
    if (registry.hasPlugin(key)) {
      return true;
    }
    registry.registrarFor(key);
    return false;
  }
}
