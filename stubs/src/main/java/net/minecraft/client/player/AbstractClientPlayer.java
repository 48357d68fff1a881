// Stand-in for the host's AbstractClientPlayer, written for this project.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

/** A player as the client sees it. */
public class AbstractClientPlayer extends Player {
    private static final PlayerSkin SKIN = new PlayerSkin(
        ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);

    public AbstractClientPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /**
     * Always one wide default skin here, not the player's own skin.
     */
    public PlayerSkin getSkin() { return SKIN; }

    public boolean isModelPartShown(PlayerModelPart part) { return true; }
}
