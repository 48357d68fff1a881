// Stand-in for the host's Player, written for this project.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /**
     * A plain field set through setPermissionLevel; on a Minecraft server the level comes from the
     * operator list.
     */
    private int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        setUUID(uuid);
        this.name = name;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    public String getScoreboardName() { return name; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public int getPermissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    public GameType getGameMode() { return gameMode; }

    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    /** Shows a message in chat, or above the hotbar when overlay is true. */
    public void displayClientMessage(Component message, boolean overlay) {}
}
