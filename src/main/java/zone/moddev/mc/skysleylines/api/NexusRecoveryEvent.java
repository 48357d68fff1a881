/*
 * Event pair for a transfer of currency units between two nexus accounts. Each side carries its
 * position and account snapshots from before and after. Pre is cancellable through NeoForge's
 * ICancellableEvent and Post is not; both read the level and the receipt from the abstract base.
 */
package zone.moddev.mc.skysleylines.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events around a transfer between two nexus accounts. */
public abstract class NexusRecoveryEvent extends Event {

    /**
     * Comparing before with after shows each account's change from the transfer.
     */
    public record Account(NexusId id, BlockPos position, AccountSnapshot before, AccountSnapshot after) {}

    /**
     * One transfer of units of a currency, tagged with a revision and a consumer, from the source
     * account to the destination account.
     */
    public record Receipt(long revision, ResourceLocation currency, long units,
                          PowerRequest.Consumer consumer, Account source, Account destination) {}

    private final ServerLevel level;
    private final Receipt receipt;

    protected NexusRecoveryEvent(ServerLevel level, Receipt receipt) {
        this.level = level;
        this.receipt = receipt;
    }

    public ServerLevel level() { return level; }

    public Receipt receipt() { return receipt; }

    /** Fired before a paired account transfer; cancellable. */
    public static final class Pre extends NexusRecoveryEvent implements ICancellableEvent {
        public Pre(ServerLevel level, Receipt receipt) { super(level, receipt); }
    }

    /** Fired after a paired account transfer. */
    public static final class Post extends NexusRecoveryEvent {
        public Post(ServerLevel level, Receipt receipt) { super(level, receipt); }
    }
}
