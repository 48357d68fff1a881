// Stand-in for the host's BakedModel, written for this project.
package net.minecraft.client.resources.model;

/** A loaded model: which file it came from and whether code draws it (parent builtin/entity). */
public record BakedModel(ModelResourceLocation location, boolean missing, boolean isCustomRenderer) {}
