/*
 * Holder for two NeoForge events around a nexus transaction, each carrying the level and a
 * PowerResult receipt. Pre carries the proposed receipt and can be cancelled; Post carries the
 * completed receipt.
 */
package zone.moddev.mc.skysleylines.api;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events around a nexus transaction; the pre event may be cancelled. */
public final class NexusTransactionEvent {

    /**
     * The class only groups the nested events and is never instantiated.
     */
    private NexusTransactionEvent() {}

    /** Fired before a transfer. */
    public static final class Pre extends Event implements ICancellableEvent {

        private final ServerLevel level;
        /**
         * The receipt as proposed, before the transfer is applied.
         */
        private final PowerResult.Receipt proposed;

        public Pre(ServerLevel level, PowerResult.Receipt proposed) {
            this.level = level;
            this.proposed = proposed;
        }

        public ServerLevel level() { return level; }

        public PowerResult.Receipt proposed() { return proposed; }
    }

    /** Fired after a transfer. */
    public static final class Post extends Event {

        private final ServerLevel level;
        /**
         * The receipt of the transfer that was carried out.
         */
        private final PowerResult.Receipt receipt;

        public Post(ServerLevel level, PowerResult.Receipt receipt) {
            this.level = level;
            this.receipt = receipt;
        }

        public ServerLevel level() { return level; }

        public PowerResult.Receipt receipt() { return receipt; }
    }
}
