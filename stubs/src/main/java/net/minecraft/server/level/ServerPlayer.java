// Stand-in for the host's ServerPlayer, written for this project.
package net.minecraft.server.level;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final BiConsumer<ServerPlayer, Component> overlay;
    /** Null while no client is attached to this player. */
    public Connection connection;

    /** Overlay messages go to the given sink, which stands for the player's connection. */
    public ServerPlayer(ServerLevel level, UUID uuid, String name, BiConsumer<ServerPlayer, Component> overlay) {
        super(level, uuid, name);
        this.overlay = overlay;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public void tick() {
        super.tick();
        getCooldowns().tick();
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        // Ignores the flag, so chat messages reach the sink too.
        this.overlay.accept(this, message);
    }
}
