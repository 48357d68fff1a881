/*
 * Static NeoForge handlers that find the server's player energy service through LeyServerContext
 * and pass each event on to it. Every handler except tick acts only for ServerPlayer instances,
 * and it looks up the service from that player's own server.
 */
package zone.moddev.mc.skysleylines.server;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server event hooks that forward to the player energy service. */
public final class PlayerEnergyEvents {
	private PlayerEnergyEvents() {}

	public static void tick(ServerTickEvent.Post event) {
		LeyServerContext.playerEnergy(event.getServer()).tick();
	}

	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			LeyServerContext.playerEnergy(player.serverLevel().getServer())
			        .rememberDeath(event, player);
		}
	}

	public static void clone(PlayerEvent.Clone event) {
		// Runs only for clones caused by death. It passes the original player with a true flag.
		if (event.isWasDeath() && event.getOriginal() instanceof ServerPlayer player) {
			LeyServerContext.playerEnergy(player.serverLevel().getServer())
			        .checkDeath(player, true);
		}
	}

	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			LeyServerContext.playerEnergy(player.serverLevel().getServer()).logout(player);
		}
	}

	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			LeyServerContext.playerEnergy(player.serverLevel().getServer())
			        .changedDimension(player);
		}
	}

	public static void reload(OnDatapackSyncEvent event) {
		// A null player means the sync targets the whole player list, as after a datapack reload,
		// rather than one joining player.
		if (event.getPlayer() == null) {
			LeyServerContext.playerEnergy(event.getPlayerList().getServer()).reload();
		}
	}
}
