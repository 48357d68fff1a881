// Stand-in for the host's ModelResourceLocation, written for this project.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, "standalone"); }

    public static ModelResourceLocation inventory(ResourceLocation id) { return new ModelResourceLocation(id, "inventory"); }

    /** The model file: standalone ids name it directly, inventory ids through item/. */
    public ResourceLocation file() {
        return variant.equals("standalone") ? id : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath());
    }

    @Override
    public String toString() { return id + "#" + variant; }
}
