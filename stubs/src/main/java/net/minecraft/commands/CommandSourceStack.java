// Stand-in for the host's CommandSourceStack, written for this project.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission,
                              String textName, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.entity = entity;
    }

    public boolean hasPermission(int level) { return permission >= level; }

    public Vec3 getPosition() { return position; }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return level.getServer(); }

    public String getTextName() { return textName; }

    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        // broadcast is ignored; the real stack also tells operators when it is true.
        source.sendSystemMessage(message.get());
    }

    /** Failures reach the same output, coloured red. */
    public void sendFailure(Component message) {
        // Flattens the message to plain text before colouring, dropping its styling, and skips the
        // real acceptsFailure check.
        source.sendSystemMessage(Component.literal(message.getString()).withStyle(ChatFormatting.RED));
    }
}
