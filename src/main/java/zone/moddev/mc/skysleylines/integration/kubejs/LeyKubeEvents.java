/*
 * Bridges power-service events to KubeJS server scripts. It declares one event group with three
 * server events. changed turns each pool that differs between before and after in a receipt into a
 * PoolChanged object and posts it to playerPoolChanged. When that pool's balance went from
 * positive to zero, it also posts it to playerPoolEmpty. finished wraps a finished job in a
 * JobFinished. Payload maps come from the LeyPlayerScripts converters, and the two handlers are
 * subscribed in LeyKubePlugin.
 */
package zone.moddev.mc.skysleylines.integration.kubejs;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.KubeEvent;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.Map;

import net.minecraft.server.MinecraftServer;

import zone.moddev.mc.skysleylines.api.PlayerPowerEvent;
import zone.moddev.mc.skysleylines.api.PlayerPowerService;

public final class LeyKubeEvents {
    /**
     * Package-private so that LeyKubePlugin can register the group.
     */
    static final EventGroup GROUP = EventGroup.of("LeyLinesEvents");
    private static final EventHandler CHANGE = GROUP.server(
        "playerPoolChanged", () -> PoolChanged.class
    );
    /**
     * Shares the PoolChanged event class with CHANGE, so scripts see the same getters on both
     * events.
     */
    private static final EventHandler EMPTY = GROUP.server(
        "playerPoolEmpty", () -> PoolChanged.class
    );
    private static final EventHandler JOB = GROUP.server(
        "energyJobFinished", () -> JobFinished.class
    );

    private LeyKubeEvents() {
    }

    /**
     * Exposes, through getters, the values a script handler reads; the maps are the unmodifiable
     * ones the converters return.
     */
    public static final class PoolChanged implements KubeEvent {
        private final MinecraftServer server;
        private final String playerId;
        private final String currency;
        private final Map<String, Object> before;
        private final Map<String, Object> after;
        private final Map<String, Object> receipt;

        PoolChanged(
            MinecraftServer server,
            String playerId,
            String currency,
            Map<String, Object> before,
            Map<String, Object> after,
            Map<String, Object> receipt
        ) {
            this.server = server;
            this.playerId = playerId;
            this.currency = currency;
            this.before = before;
            this.after = after;
            this.receipt = receipt;
        }

        public MinecraftServer getServer() {
            return server;
        }

        public String getPlayerId() {
            return playerId;
        }

        public String getCurrency() {
            return currency;
        }

        public Map<String, Object> getBefore() {
            return before;
        }

        public Map<String, Object> getAfter() {
            return after;
        }

        public Map<String, Object> getReceipt() {
            return receipt;
        }
    }

    public static final class JobFinished implements KubeEvent {
        private final MinecraftServer server;
        private final Map<String, Object> job;

        JobFinished(MinecraftServer server, Map<String, Object> job) {
            this.server = server;
            this.job = job;
        }

        public MinecraftServer getServer() { return server; }
        public Map<String, Object> getJob() { return job; }
    }

    static void changed(PlayerPowerEvent.Post event) {
        // Returning early skips building any maps when no script listens to either pool event.
        if (!CHANGE.hasListeners() && !EMPTY.hasListeners()) return;
        PlayerPowerService.Receipt receipt = event.receipt();
        // Each key in the receipt's changes map gets its own event; its toString becomes playerId.
        receipt.changes().forEach((id, change) -> {
            // Pools whose before and after are equal produce no event.
            if (change.before().equals(change.after())) return;
            // One object is built per changed pool and posted to both handlers; the receipt map is
            // rebuilt for each pool.
            PoolChanged script = new PoolChanged(
                event.server(),
                id.toString(),
                receipt.currency().toString(),
                LeyPlayerScripts.pool(change.before()),
                LeyPlayerScripts.pool(change.after()),
                LeyPlayerScripts.receipt(receipt)
            );
            if (CHANGE.hasListeners())
                CHANGE.post(ScriptType.SERVER, script);
            // For example, balance 5 to 0 fires both events, while 5 to 3 fires only the change
            // event; 0 to 0 was already skipped as unchanged.
            if (change.before().balance() > 0 && change.after().balance() == 0 && EMPTY.hasListeners())
                EMPTY.post(ScriptType.SERVER, script);
        });
    }

    static void finished(PlayerPowerEvent.JobFinished event) {
        // The job map is only built when some script listens.
        if (JOB.hasListeners()) JOB.post(ScriptType.SERVER, new JobFinished(
            event.server(), LeyPlayerScripts.job(event.job())
        ));
    }
}
