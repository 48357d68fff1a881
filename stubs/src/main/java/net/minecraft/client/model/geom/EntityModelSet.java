// Stand-in for the host's EntityModelSet, written for this project.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    /**
     * Any layer gives a blank part; Minecraft throws for an unknown layer.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(); }
}
