// Stand-in for the host's CreativeModeTabs, written for this project.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    /**
     * Only these two tab keys exist here; Minecraft registers many more.
     */
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> OP_BLOCKS = key("op_blocks");

    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }

    public static List<ResourceKey<CreativeModeTab>> tabs() { return List.of(TOOLS_AND_UTILITIES, OP_BLOCKS); }
}
