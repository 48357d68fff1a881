// Stand-in for KubeJS's KubeJSPlugin, written for this project.
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.script.BindingRegistry;

/** A mod's hooks into KubeJS, named in its kubejs.plugins.txt. */
public interface KubeJSPlugin {
    default void init() {}

    default void registerEvents(EventGroupRegistry registry) {}

    default void registerBindings(BindingRegistry bindings) {}
}
