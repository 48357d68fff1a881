/*
 * Tracks, per server player, the ley vision sources that are active and pushes matching line
 * geometry and style to that player's client. grant and revoke record timed grants with an
 * optional registered style, and operator switches on a grant-free mode for game masters. A shared
 * identity map holds all sessions, and the public grant and revoke entry points insist on the
 * server thread. The per-tick handler expires grants and drops sessions for players who are gone
 * or have nothing left. It recomputes geometry when a player changes level or moves far enough,
 * and resends whenever the effective style or geometry changes.
 */
package zone.moddev.mc.skysleylines.server;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.skysleylines.LeyConfig;
import zone.moddev.mc.skysleylines.api.LeyVisionStyle;
import zone.moddev.mc.skysleylines.core.LeyNetwork;
import zone.moddev.mc.skysleylines.core.VisionGeometry;
import zone.moddev.mc.skysleylines.core.VisionGrants;
import zone.moddev.mc.skysleylines.core.VisionStyles;
import zone.moddev.mc.skysleylines.network.VisionPayload;

public final class VisionUpdates {
    private static final VisionStyles STYLES = new VisionStyles();
    /**
     * Horizontal distance in blocks a player must move from the last computed position before
     * geometry is rebuilt.
     */
    private static final int MOVE_THRESHOLD = 48;
    /**
     * Minimum game ticks between two movement-triggered rebuilds; a level change ignores this
     * limit.
     */
    private static final int UPDATE_INTERVAL = 10;
    /**
     * Keyed by object identity, so a respawned player entity gets its own entry rather than
     * reusing the old one.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new IdentityHashMap<>();

    private VisionUpdates() { }

    private static final class Session {
        final VisionGrants grants = new VisionGrants();
        LeyVisionStyle lastStyle;
        VisionGeometry geometry;
        /**
         * clearOnRemoval records that the client may be showing geometry, so it must be sent an
         * empty view when the session ends.
         */
        boolean operator, clearOnRemoval;
        ServerLevel lastLevel;
        int lastX, lastZ;
        long lastSent;
    }

    private static MinecraftServer serverThread(ServerPlayer player) {
        MinecraftServer server = player.serverLevel().getServer();
        if (!server.isSameThread()) {
            throw new IllegalStateException("Ley vision requires the server thread");
        }
        return server;
    }

    public static void registerStyle(ResourceLocation id, LeyVisionStyle style) {
        STYLES.register(id, style);
    }

    public static void freezeStyles() {
        STYLES.freeze();
    }

    public static void grant(ServerPlayer player, ResourceLocation source, int ticks) {
        grantResolved(player, source, ticks, null);
    }

    public static void grant(ServerPlayer player, ResourceLocation source, int ticks, ResourceLocation styleId) {
        grantResolved(player, source, ticks, STYLES.require(styleId));
    }

    private static void grantResolved(ServerPlayer player, ResourceLocation source, int ticks,
                                      LeyVisionStyle style) {
        Objects.requireNonNull(source);
        if (ticks <= 0) throw new IllegalArgumentException("Vision duration must be positive");
        // Grants are timed against overworld game time, the same clock tick passes to expire.
        long now = serverThread(player).overworld().getGameTime();
        SESSIONS.computeIfAbsent(player, ignored -> new Session()).grants.grant(source, now, ticks, style);
    }

    public static void revoke(ServerPlayer player, ResourceLocation source) {
        serverThread(player);
        Objects.requireNonNull(source);
        Session session = SESSIONS.get(player);
        if (session != null) session.grants.revoke(source);
    }

    static boolean operatorEnabled(ServerPlayer player) {
        Session session = SESSIONS.get(player);
        return session != null && session.operator;
    }

    static void operator(ServerPlayer player, boolean enabled) {
        // Disabling never creates a session; it only clears the flag on an existing one.
        if (enabled) SESSIONS.computeIfAbsent(player, ignored -> new Session()).operator = true;
        else if (SESSIONS.containsKey(player)) SESSIONS.get(player).operator = false;
    }

    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        if (SESSIONS.isEmpty()) return;
        LeyVisionStyle fallback = STYLES.require(ResourceLocation.fromNamespaceAndPath("skysleylines", LeyConfig.DEFAULT_VISION_STYLE.get()));
        Iterator<Map.Entry<ServerPlayer, Session>> entries = SESSIONS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<ServerPlayer, Session> entry = entries.next();
            ServerPlayer player = entry.getKey();
            ServerLevel level = player.serverLevel();
            // Sessions owned by a different server instance are left alone here.
            if (level.getServer() != server) continue;
            // An entry whose player object is no longer the live one for its UUID, for example
            // after logout or respawn, is dropped without sending anything.
            if (server.getPlayerList().getPlayer(player.getUUID()) != player) {
                entries.remove();
                continue;
            }
            Session session = entry.getValue();
            session.grants.expire(now);
            // Operator mode lapses as soon as the player lacks game-master permission.
            if (session.operator && !player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) session.operator = false;
            if (!session.operator && session.grants.isEmpty()) {
                // Sends empty geometry so the client stops drawing lines it was given earlier.
                if (session.clearOnRemoval) send(player, level, VisionGeometry.EMPTY, VisionStyles.RIVER);
                entries.remove();
                continue;
            }

            int x = player.getBlockX(), z = player.getBlockZ();
            // Straight-line distance on the X/Z plane; moving from (0, 0) to (30, 40) gives 50,
            // which reaches the threshold of 48.
            boolean moved = Math.hypot((double) x - session.lastX, (double) z - session.lastZ) >= MOVE_THRESHOLD;
            // A new session has a null lastLevel, so geometry is computed on its first tick.
            if (session.lastLevel != level || (moved && now - session.lastSent >= UPDATE_INTERVAL)) {
                LeyNetwork field = (LeyNetwork) LeyServerContext.forLevel(level).field();
                session.geometry = field.vision(x, z);
                // Force the new geometry to be sent below
                session.lastStyle = null;
                session.lastLevel = level; session.lastX = x; session.lastZ = z; session.lastSent = now;
            }
            LeyVisionStyle style = session.grants.styleOr(fallback);
            // A style change alone resends the geometry already held; a rebuild above cleared
            // lastStyle so this always fires after one.
            if (!style.equals(session.lastStyle)) {
                send(player, level, session.geometry, style);
                session.lastStyle = style;
                session.clearOnRemoval = true;
            }
        }
    }

    private static void send(ServerPlayer player, ServerLevel level, VisionGeometry geometry,
                             LeyVisionStyle style) {
        PacketDistributor.sendToPlayer(player, new VisionPayload(level.dimension().location(), geometry, style));
    }

    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed without a clearing packet, since the client is disconnecting.
        if (event.getEntity() instanceof ServerPlayer player) SESSIONS.remove(player);
    }

    public static void respawn(PlayerEvent.Clone event) {
        // Only a player who had a session gets a replacement. The replacement carries no grants or
        // operator flag, so the next tick sends it an empty view and removes it.
        if (event.getOriginal() instanceof ServerPlayer original && SESSIONS.remove(original) != null
                && event.getEntity() instanceof ServerPlayer replacement) {
            SESSIONS.computeIfAbsent(replacement, ignored -> new Session()).clearOnRemoval = true;
        }
    }

    static void clear(MinecraftServer server) {
        // Drops only the given server's sessions and sends nothing to clients.
        SESSIONS.keySet().removeIf(player -> player.serverLevel().getServer() == server);
    }
}
