// Stand-in for the host's Minecraft client, written for this project.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.network.Connection;
import net.minecraft.world.phys.HitResult;

/** The one local client: its level, player, open screen, hit result and link to the server. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    /** Null while not connected. */
    public Connection connection;
    private final int width = 427, height = 240;
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();

    public static Minecraft getInstance() { return INSTANCE; }

    /**
     * The outgoing screen gets no removed() call and null simply clears the screen here, unlike
     * Minecraft, which may open the title or death screen instead.
     */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, width, height);
    }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public ModelManager getModelManager() { return modelManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
}
