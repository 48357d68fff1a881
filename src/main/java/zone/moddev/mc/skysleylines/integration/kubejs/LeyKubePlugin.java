/*
 * Serves as the KubeJS plugin entry point. init subscribes the two LeyKubeEvents handlers to the
 * NeoForge event bus, and registerEvents exposes their event group. registerBindings sets a global
 * named LeyLines whose object depends on the script type: PackCurrencies for startup scripts and
 * LeyServerScripts for server scripts.
 */
package zone.moddev.mc.skysleylines.integration.kubejs;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;

import net.neoforged.neoforge.common.NeoForge;

public final class LeyKubePlugin implements KubeJSPlugin {
    @Override
    public void init() {
        // The method references let addListener infer each event type from the handler's
        // parameter.
        NeoForge.EVENT_BUS.addListener(LeyKubeEvents::changed);
        NeoForge.EVENT_BUS.addListener(LeyKubeEvents::finished);
    }

    @Override
    public void registerEvents(EventGroupRegistry registry) {
        registry.register(LeyKubeEvents.GROUP);
    }

    @Override
    public void registerBindings(BindingRegistry bindings) {
        switch (bindings.type()) {
            case STARTUP -> bindings.add("LeyLines", new PackCurrencies());
            case SERVER -> bindings.add("LeyLines", new LeyServerScripts());
            // Client and any other script types get no LeyLines binding.
            default -> {}
        }
    }
}
