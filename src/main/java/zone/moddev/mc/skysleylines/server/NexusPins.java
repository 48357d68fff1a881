/*
 * Keeps the operator pin table, keyed and sorted by ID, where each pin has a position, a strength
 * and a life-cycle state, and saves and loads it as an NBT list. New pins pass checkAdd before
 * being put. activateStaged applies staged adds and removals in one pass, and active lists the
 * nexuses that are live right now. Loading rebuilds each pin through the same constructor and
 * placement checks, so a bad save fails with IllegalArgumentException.
 */
package zone.moddev.mc.skysleylines.server;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.api.Nexus;
import zone.moddev.mc.skysleylines.api.NexusId;

/** Durable operator pin state. Its IDs occupy the API's separate pinned namespace. */
final class NexusPins {
	static final String DIMENSION = "minecraft:overworld";
	/**
	 * Every pin that is not RETIRED counts toward this limit, staged ones included.
	 */
	static final int LIMIT = 256;

	/**
	 * A pin goes from STAGED_ADD to ACTIVE to STAGED_REMOVE to RETIRED. A STAGED_ADD pin can also
	 * go straight to RETIRED when it is cancelled.
	 */
	enum State { STAGED_ADD, ACTIVE, STAGED_REMOVE, RETIRED }

	record Pin(ResourceLocation id, BlockPos position, double strength, State state) {
		Pin {
			// The coordinates are cast to long before Math.abs so that Integer.MIN_VALUE cannot
			// overflow past the check. Writing the strength test as a negation also rejects NaN.
			if (id.getNamespace().isEmpty() || id.getPath().isEmpty() ||
			        id.toString().length() > 128 ||
			        Math.abs((long) position.getX()) >= 30000000L ||
			        Math.abs((long) position.getZ()) >= 30000000L ||
			        Math.abs((long) position.getY()) > 4096 ||
			        !(strength > 0 && strength <= 1)) {
				throw new IllegalArgumentException("Invalid nexus pin");
			}
			position = position.immutable();
		}

		Nexus nexus() {
			// Pinned IDs are always built for the Overworld, and the pin's Y is passed so the
			// nexus keeps a fixed height.
			return new Nexus(NexusId.pinned(DIMENSION, id), position.getX(),
			                 position.getZ(), strength, OptionalInt.of(position.getY()));
		}

		Pin state(State next) { return new Pin(id, position, strength, next); }

		/**
		 * Any non-retired pin reserves its ID toward the limit and blocks its position.
		 */
		boolean occupiesAnchor() { return state != State.RETIRED; }
	}

	private final Map<ResourceLocation, Pin> entries = new TreeMap<>();

	Pin get(ResourceLocation id) { return entries.get(id); }

	/**
	 * Returns an unmodifiable copy in ID order.
	 */
	List<Pin> list() { return List.copyOf(entries.values()); }

	/**
	 * STAGED_REMOVE pins are still included, because they stay live until activateStaged retires
	 * them.
	 */
	List<Nexus> active() {
		return entries.values().stream()
		        .filter(pin -> pin.state == State.ACTIVE ||
		                pin.state == State.STAGED_REMOVE)
		        .map(Pin::nexus).toList();
	}

	/**
	 * Checks run in order and throw without changing the table. For example, a reused ID is
	 * reported before the limit or same-block rules are checked.
	 */
	void checkAdd(Pin pin) {
		if (entries.containsKey(pin.id))
			throw new IllegalArgumentException("Pin ID is already reserved: " + pin.id);
		if (entries.values().stream().filter(Pin::occupiesAnchor).count() >= LIMIT)
			throw new IllegalArgumentException("This world already has " + LIMIT +
			                                   " active or staged pins");
		if (entries.values().stream().anyMatch(other -> other.occupiesAnchor() &&
		        other.position.equals(pin.position))) {
			throw new IllegalArgumentException("A pin already occupies that block");
		}
	}

	void put(Pin pin) { entries.put(pin.id, pin); }

	/**
	 * setValue replaces values without changing the map's structure, so updating during iteration
	 * is allowed. The return value tells the caller whether anything needs saving.
	 */
	boolean activateStaged() {
		boolean changed = false;
		for (var entry : entries.entrySet()) {
			Pin pin = entry.getValue();
			State next = switch (pin.state) {
			case STAGED_ADD -> State.ACTIVE;
			case STAGED_REMOVE -> State.RETIRED;
			default -> pin.state;
			};
			if (next != pin.state) {
				entry.setValue(pin.state(next));
				changed = true;
			}
		}
		return changed;
	}

	void read(CompoundTag root) {
		for (Tag tag : LeyWorldData.compounds(root, "pins")) {
			CompoundTag row = (CompoundTag) tag;
			LeyWorldData.require(row, "id", Tag.TAG_STRING);
			LeyWorldData.require(row, "state", Tag.TAG_STRING);
			LeyWorldData.require(row, "strength", Tag.TAG_DOUBLE);
			for (String axis : List.of("x", "y", "z"))
				LeyWorldData.require(row, axis, Tag.TAG_INT);
			// State.valueOf throws IllegalArgumentException on an unknown state name, just like
			// the other load failures.
			Pin pin = new Pin(LeyWorldData.identifier(row.getString("id")),
			                  new BlockPos(row.getInt("x"), row.getInt("y"), row.getInt("z")),
			                  row.getDouble("strength"), State.valueOf(row.getString("state")));
			// A non-retired duplicate ID is caught by checkAdd's reserved-ID rule. A retired
			// duplicate is caught by putIfAbsent below.
			if (pin.occupiesAnchor()) checkAdd(pin);
			if (entries.putIfAbsent(pin.id, pin) != null)
				throw new IllegalArgumentException("Duplicate pin: " + pin.id);
		}
	}

	/**
	 * Rows come out in ID order because entries is a TreeMap.
	 */
	ListTag write() {
		ListTag rows = new ListTag();
		entries.values().forEach(pin -> {
			CompoundTag row = new CompoundTag();
			row.putString("id", pin.id.toString());
			row.putString("state", pin.state.name());
			row.putInt("x", pin.position.getX());
			row.putInt("y", pin.position.getY());
			row.putInt("z", pin.position.getZ());
			row.putDouble("strength", pin.strength);
			rows.add(row);
		});
		return rows;
	}
}
