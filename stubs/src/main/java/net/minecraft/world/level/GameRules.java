// Stand-in for the host's GameRules, written for this project.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory");
    private final Map<String, BooleanValue> rules = new HashMap<>();

    public record Key<T>(String getId) {}

    public static final class BooleanValue {
        private boolean value;

        public boolean get() { return value; }

        public void set(boolean value) { this.value = value; }
    }

    /**
     * Every rule starts false here; Minecraft gives each rule its own default.
     */
    public BooleanValue getRule(Key<BooleanValue> key) { return rules.computeIfAbsent(key.getId(), ignored -> new BooleanValue()); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
}
