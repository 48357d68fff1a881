/*
 * Groups two events that carry a RateMigration plan, and the private constructor means the holder
 * is never instantiated. Pre implements ICancellableEvent so listeners can cancel it, while Post
 * cannot be cancelled. Both hand out the same immutable plan type through plan().
 */
package zone.moddev.mc.skysleylines.api;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public final class RateMigrationEvent {
    private RateMigrationEvent() {}

    public static final class Pre extends Event implements ICancellableEvent {
        private final RateMigration plan;

        public Pre(RateMigration plan) {
            this.plan = plan;
        }

        public RateMigration plan() { return plan; }
    }

    public static final class Post extends Event {
        private final RateMigration plan;

        public Post(RateMigration plan) {
            this.plan = plan;
        }

        public RateMigration plan() { return plan; }
    }
}
