/*
 * Events for player power operations: Pre and Post each carry the server and the operation's
 * receipt, and Pre can be cancelled through ICancellableEvent. JobFinished stands apart from that
 * pair and carries a finished Job instead of a receipt.
 */
package zone.moddev.mc.skysleylines.api;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerPowerEvent extends Event {
    private final MinecraftServer server;
    private final PlayerPowerService.Receipt receipt;

    protected PlayerPowerEvent(MinecraftServer server, PlayerPowerService.Receipt receipt) {
        this.server = server;
        this.receipt = receipt;
    }

    public MinecraftServer server() { return server; }

    public PlayerPowerService.Receipt receipt() { return receipt; }

    public static final class Pre extends PlayerPowerEvent implements ICancellableEvent {
        public Pre(MinecraftServer server, PlayerPowerService.Receipt receipt) { super(server, receipt); }
    }

    public static final class Post extends PlayerPowerEvent {
        public Post(MinecraftServer server, PlayerPowerService.Receipt receipt) { super(server, receipt); }
    }

    /**
     * Extends Event directly rather than PlayerPowerEvent, so it has no receipt and listeners
     * typed to PlayerPowerEvent do not see it.
     */
    public static final class JobFinished extends Event {
        private final MinecraftServer server;
        private final PlayerPowerService.Job job;

        public JobFinished(MinecraftServer server, PlayerPowerService.Job job) {
            this.server = server;
            this.job = job;
        }

        public MinecraftServer server() { return server; }

        public PlayerPowerService.Job job() { return job; }
    }
}
