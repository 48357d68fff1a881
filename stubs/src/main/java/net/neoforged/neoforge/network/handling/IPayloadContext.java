// Stand-in for NeoForge's IPayloadContext, written for this project.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /** The receiving client's player, or the sending server player. */
    Player player();
}
