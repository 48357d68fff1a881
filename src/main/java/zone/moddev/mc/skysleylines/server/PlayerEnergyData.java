/*
 * Holds two kinds of saved player energy state: each player's pool per currency with its settings
 * and units, and energy drops left at a world position with an owner, expiry and per-currency
 * balances. write turns both maps into one NBT compound. read rebuilds them, checking the required
 * tags, finite coordinates and positive drop balances, and that every currency has a saved rate in
 * the ledger it is given. Both maps are TreeMaps, so the saved order follows UUID and currency ID.
 */
package zone.moddev.mc.skysleylines.server;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.PlayerPowerService;
import zone.moddev.mc.skysleylines.core.LeySaveLimits;
import zone.moddev.mc.skysleylines.core.NexusLedger;

final class PlayerEnergyData {
	record StoredPool(PlayerPowerService.Settings settings, long units) {}

	record Drop(UUID owner, ResourceLocation dimension, Vec3 position, long expires,
	            boolean ownerOnly, Map<ResourceLocation, Long> balances) {
		/**
		 * Map.copyOf makes the balances unmodifiable and rejects null keys or values.
		 */
		Drop { balances = Map.copyOf(balances); }
	}

	final Map<UUID, Map<ResourceLocation, StoredPool>> players = new TreeMap<>();
	final NavigableMap<UUID, Drop> drops = new TreeMap<>();

	/**
	 * Returns null when either the player or that currency has no pool.
	 */
	StoredPool pool(UUID player, ResourceLocation currency) {
		Map<ResourceLocation, StoredPool> pools = players.get(player);
		return pools == null ? null : pools.get(currency);
	}

	void put(UUID player, ResourceLocation currency, StoredPool pool) {
		// The inner map for a player is created the first time one of their pools is stored.
		players.computeIfAbsent(player, ignored -> new TreeMap<>()).put(currency, pool);
	}

	CompoundTag write() {
		CompoundTag root = new CompoundTag();
		ListTag wallets = new ListTag();
		players.forEach((player, pools) -> {
			CompoundTag wallet = new CompoundTag();
			wallet.putUUID("player", player);
			ListTag values = new ListTag();
			pools.forEach((currency, pool) -> {
				CompoundTag value = currencyTag(currency, pool.units());
				value.putBoolean("enabled", pool.settings().enabled());
				value.putLong("capacity", pool.settings().capacity());
				// The rate is written only when set. On load a missing autoRate tag reads back as
				// null, so an unset rate survives the round trip.
				if (pool.settings().autoRate() != null) {
					LeyWorldData.putAmount(value, "autoRate", pool.settings().autoRate());
				}
				values.add(value);
			});
			wallet.put("pools", values);
			wallets.add(wallet);
		});
		root.put("players", wallets);

		ListTag savedDrops = new ListTag();
		drops.forEach((id, drop) -> {
			CompoundTag value = new CompoundTag();
			value.putUUID("id", id);
			value.putUUID("owner", drop.owner());
			value.putString("dimension", drop.dimension().toString());
			value.putDouble("x", drop.position().x);
			value.putDouble("y", drop.position().y);
			value.putDouble("z", drop.position().z);
			value.putLong("expires", drop.expires());
			value.putBoolean("ownerOnly", drop.ownerOnly());
			ListTag balances = new ListTag();
			// The map from Map.copyOf has no fixed iteration order, so it is copied into a TreeMap
			// to write balances in currency order.
			new TreeMap<>(drop.balances()).forEach((currency, units) -> balances.add(
			        currencyTag(currency, units)));
			value.put("balances", balances);
			savedDrops.add(value);
		});
		root.put("drops", savedDrops);
		return root;
	}

	/**
	 * Each currency must already have a saved rate in the given ledger, so the ledger's state has
	 * to be in place before this runs.
	 */
	void read(CompoundTag root, NexusLedger ledger) {
		for (Tag tag : LeyWorldData.compounds(root, "players")) {
			CompoundTag wallet = (CompoundTag) tag;
			TreeMap<ResourceLocation, StoredPool> pools = new TreeMap<>();
			for (Tag poolTag : LeyWorldData.compounds(wallet, "pools")) {
				CompoundTag value = (CompoundTag) poolTag;
				// currency also requires the units tag and rejects negative units, so reading
				// units below needs no further check.
				ResourceLocation currency = currency(value, ledger);
				LeyWorldData.require(value, "enabled", Tag.TAG_BYTE);
				LeyWorldData.require(value, "capacity", Tag.TAG_LONG);
				MagicAmount autoRate = value.contains("autoRate") ?
				        LeyWorldData.amount(value, "autoRate") : null;
				if (autoRate != null) LeySaveLimits.checkAmount(autoRate, "Player recharge rate");
				PlayerPowerService.Settings settings =
				        new PlayerPowerService.Settings(value.getBoolean("enabled"),
				                value.getLong("capacity"), autoRate);
				if (pools.putIfAbsent(currency,
				        new StoredPool(settings, value.getLong("units"))) != null) {
					throw new IllegalArgumentException("Duplicate pool " + currency);
				}
			}
			if (players.putIfAbsent(wallet.getUUID("player"), pools) != null) {
				throw new IllegalArgumentException("Duplicate wallet");
			}
		}

		for (Tag tag : LeyWorldData.compounds(root, "drops")) {
			CompoundTag value = (CompoundTag) tag;
			LeyWorldData.require(value, "dimension", Tag.TAG_STRING);
			for (String axis : new String[] {"x", "y", "z"}) {
				LeyWorldData.require(value, axis, Tag.TAG_DOUBLE);
				if (!Double.isFinite(value.getDouble(axis))) {
					throw new IllegalArgumentException("Invalid energy drop position");
				}
			}
			LeyWorldData.require(value, "expires", Tag.TAG_LONG);
			LeyWorldData.require(value, "ownerOnly", Tag.TAG_BYTE);
			TreeMap<ResourceLocation, Long> balances = new TreeMap<>();
			for (Tag balanceTag : LeyWorldData.compounds(value, "balances")) {
				CompoundTag balance = (CompoundTag) balanceTag;
				ResourceLocation currency = currency(balance, ledger);
				long units = balance.getLong("units");
				// Negative units were already refused by currency, so together with the zero check
				// every stored drop balance is at least 1. A repeated currency in one drop is
				// refused as well.
				if (units == 0 || balances.putIfAbsent(currency, units) != null) {
					throw new IllegalArgumentException("Invalid drop balance");
				}
			}
			long expires = value.getLong("expires");
			// A drop must have at least one balance and an expiry that is not negative.
			if (expires < 0 || balances.isEmpty()) {
				throw new IllegalArgumentException("Invalid energy drop");
			}
			Vec3 position = new Vec3(value.getDouble("x"), value.getDouble("y"),
			                          value.getDouble("z"));
			Drop drop = new Drop(value.getUUID("owner"),
			                      LeyWorldData.identifier(value.getString("dimension")),
			                      position, expires, value.getBoolean("ownerOnly"), balances);
			if (drops.putIfAbsent(value.getUUID("id"), drop) != null) {
				throw new IllegalArgumentException("Duplicate energy drop");
			}
		}
	}

	/**
	 * Checks the id and units tags shared by pool and balance rows. A currency without a saved
	 * rate in the ledger, or a negative unit count, fails the load.
	 */
	private static ResourceLocation currency(CompoundTag value, NexusLedger ledger) {
		LeyWorldData.require(value, "id", Tag.TAG_STRING);
		LeyWorldData.require(value, "units", Tag.TAG_LONG);
		ResourceLocation currency = LeyWorldData.identifier(value.getString("id"));
		if (ledger.savedRate(currency) == null || value.getLong("units") < 0) {
			throw new IllegalArgumentException("Invalid saved pool currency " + currency);
		}
		return currency;
	}

	/**
	 * Writes the id and units shape that currency reads back, for both pools and drop balances.
	 */
	private static CompoundTag currencyTag(ResourceLocation currency, long units) {
		CompoundTag value = new CompoundTag();
		value.putString("id", currency.toString());
		value.putLong("units", units);
		return value;
	}
}
