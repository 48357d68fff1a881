/*
 * Offers a script-facing wrapper around the player power service. Each public method finds the
 * service through the server, then converts script arguments: currency and source ids through
 * LeyServerScripts.namespaced, amounts through exactAmount, and schedule strings through timing.
 * It then turns the service's Result or Submission into an unmodifiable map with succeeded, status
 * and, when present, jobId and receipt. The static pool, receipt and job converters also build
 * LeyKubeEvents payloads. Long counts are written as decimal strings.
 */
package zone.moddev.mc.skysleylines.integration.kubejs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import zone.moddev.mc.skysleylines.api.AccountSnapshot;
import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.PlayerPowerService;
import zone.moddev.mc.skysleylines.api.PowerRequest;

public class LeyPlayerScripts {
    public Map<String, Object> inspectPlayer(ServerPlayer player) {
        // Delegates through the UUID text so that both overloads share one path.
        return inspectPlayer(player.serverLevel().getServer(), player.getUUID().toString());
    }

    public Map<String, Object> inspectPlayer(MinecraftServer server, String uuid) {
        // UUID.fromString throws IllegalArgumentException on malformed text.
        PlayerPowerService.Snapshot snapshot = LeyLinesApi.playerPower(server).inspect(UUID.fromString(uuid));
        // A TreeMap sorts pools by id text, giving scripts a stable key order.
        TreeMap<String, Object> pools = new TreeMap<>();
        snapshot.pools().forEach((id, pool) -> pools.put(id.toString(), pool(pool)));
        return Map.of("player", snapshot.player().toString(), "pools", Collections.unmodifiableMap(pools));
    }

    public Map<String, Object> configurePool(
        ServerPlayer player,
        String currency,
        boolean enabled,
        Object capacity,
        Object autoRate,
        String source
    ) {
        return result(power(player).configure(
            player.getUUID(),
            LeyServerScripts.namespaced(currency),
            new PlayerPowerService.Settings(
                enabled,
                whole(capacity),
                autoRate == null ? null : LeyServerScripts.exactAmount(autoRate)
            ),
            consumer(source, player)
        ));
    }

    public Map<String, Object> setPoolBalance(
        ServerPlayer player,
        String currency,
        Object units,
        String source
    ) {
        return result(power(player).setBalance(
            player.getUUID(), LeyServerScripts.namespaced(currency), whole(units), consumer(source, player)
        ));
    }

    public Map<String, Object> adjustPool(
        ServerPlayer player,
        String currency,
        Object delta,
        String source
    ) {
        // Accepts only text, not numbers. The pattern allows 0 or up to 19 digits with no leading
        // zero and an optional minus; "-0" and "+5" fail. Long.parseLong still throws
        // NumberFormatException for 19-digit values above Long.MAX_VALUE.
        if (!(delta instanceof CharSequence text) || !text.toString().matches("0|-?[1-9][0-9]{0,18}"))
            throw new IllegalArgumentException("Expected signed whole-unit string");
        return result(power(player).adjust(
            player.getUUID(),
            LeyServerScripts.namespaced(currency),
            Long.parseLong(text.toString()),
            consumer(source, player)
        ));
    }

    public Map<String, Object> spendPool(
        ServerPlayer player,
        String currency,
        Object units,
        String source
    ) {
        return result(power(player).spend(player.getUUID(), LeyServerScripts.namespaced(currency), whole(units), consumer(source, player)));
    }

    public Map<String, Object> withdrawToPlayer(
        ServerPlayer player,
        String currency,
        Object units,
        String schedule,
        String source
    ) {
        return submission(power(player).withdraw(
            player, LeyServerScripts.namespaced(currency), whole(units), timing(schedule), consumer(source, player)
        ));
    }

    public Map<String, Object> depositFromPlayer(
        ServerPlayer player,
        String currency,
        Object units,
        String schedule,
        String source
    ) {
        return submission(power(player).deposit(
            player, LeyServerScripts.namespaced(currency), whole(units), timing(schedule), consumer(source, player)
        ));
    }

    public Map<String, Object> transferPlayers(
        ServerPlayer from,
        ServerPlayer to,
        String currency,
        Object units,
        String schedule,
        String source
    ) {
        // The sending player is recorded as the actor of the consumer.
        return submission(power(from).transfer(
            from, to, LeyServerScripts.namespaced(currency), whole(units), timing(schedule), consumer(source, from)
        ));
    }

    public Map<String, Object> scheduleConversion(
        ServerLevel level,
        int x,
        int y,
        int z,
        String currency,
        Object raw,
        String schedule,
        String source,
        ServerPlayer actor
    ) {
        // The actor is optional; when given, it must be in this same level object, compared by
        // identity.
        if (actor != null && actor.serverLevel() != level)
            throw new IllegalArgumentException("The actor must be in the supplied level");
        return submission(LeyLinesApi.playerPower(level.getServer()).convert(
            level,
            new BlockPos(x, y, z),
            LeyServerScripts.namespaced(currency),
            LeyServerScripts.exactAmount(raw),
            timing(schedule),
            consumer(source, actor)
        ));
    }

    public Map<String, Object> scheduleConversion(
        ServerLevel level,
        int x,
        int y,
        int z,
        String currency,
        Object raw,
        String schedule,
        String source
    ) {
        return scheduleConversion(level, x, y, z, currency, raw, schedule, source, null);
    }

    public Map<String, Object> energyJob(MinecraftServer server, String id) {
        // Returns null when no job has that id, so scripts test for null rather than an Optional.
        return LeyLinesApi.playerPower(server).job(UUID.fromString(id)).map(LeyPlayerScripts::job).orElse(null);
    }

    public boolean cancelEnergyJob(MinecraftServer server, String id) {
        return LeyLinesApi.playerPower(server).cancel(UUID.fromString(id));
    }

    private static PlayerPowerService power(ServerPlayer player) {
        return LeyLinesApi.playerPower(player.serverLevel().getServer());
    }

    private static long whole(Object input) {
        // Every whole-unit argument uses this one path: the exact-amount parser, then
        // wholeLongExact.
        return LeyServerScripts.exactAmount(input).wholeLongExact();
    }

    private static PowerRequest.Consumer consumer(String id, ServerPlayer player) {
        // Optional.ofNullable lets the actorless scheduleConversion overload pass null and get an
        // empty actor.
        return new PowerRequest.Consumer(LeyServerScripts.namespaced(id), Optional.ofNullable(player).map(Entity::getUUID));
    }

    /**
     * Matching is case-sensitive. For example, "duration:20" parses 20 after the 9-character
     * prefix, and "rate:3/2" hands "3/2" to exactAmount. Any other text throws.
     */
    private static PlayerPowerService.Timing timing(String text) {
        if (text.equals("instant")) return PlayerPowerService.Timing.instant();
        if (text.startsWith("duration:")) return PlayerPowerService.Timing.duration(Integer.parseInt(text.substring(9)));
        if (text.startsWith("rate:")) return PlayerPowerService.Timing.rate(LeyServerScripts.exactAmount(text.substring(5)));
        throw new IllegalArgumentException("Expected 'instant', 'duration:20', or 'rate:3/2'");
    }

    private static Map<String, Object> result(PlayerPowerService.Result result) {
        // Plain results never carry a job id, so the jobId key is absent for them.
        return reply(result.status(), Optional.empty(), result.receipt());
    }

    private static Map<String, Object> submission(PlayerPowerService.Submission submission) {
        return reply(submission.status(), submission.jobId(), submission.receipt());
    }

    private static Map<String, Object> reply(
        PlayerPowerService.Status status,
        Optional<UUID> id,
        Optional<PlayerPowerService.Receipt> receipt
    ) {
        LinkedHashMap<String, Object> response = new LinkedHashMap<>();
        // succeeded is true only for SUCCESS; other outcomes still return a map whose status holds
        // the enum name.
        response.put("succeeded", status == PlayerPowerService.Status.SUCCESS);
        response.put("status", status.name());
        id.ifPresent(value -> response.put("jobId", value.toString()));
        receipt.ifPresent(value -> response.put("receipt", receipt(value)));
        // The LinkedHashMap keeps keys in insertion order: succeeded, status, then any jobId and
        // receipt.
        return Collections.unmodifiableMap(response);
    }

    static Map<String, Object> pool(PlayerPowerService.Pool pool) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // Writing the longs as strings keeps their exact values, since a script-side double cannot
        // hold every long.
        result.put("units", Long.toString(pool.balance()));
        result.put("capacity", Long.toString(pool.settings().capacity()));
        result.put("enabled", pool.settings().enabled());
        result.put("active", pool.active());
        // The autoRate key is omitted when the settings have none.
        if (pool.settings().autoRate() != null)
            result.put("autoRate", pool.settings().autoRate().toString());
        return Collections.unmodifiableMap(result);
    }

    static Map<String, Object> receipt(PlayerPowerService.Receipt receipt) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("operation", receipt.operation().name());
        result.put("currency", receipt.currency().toString());
        result.put("amount", receipt.amount().toString());
        result.put("source", receipt.consumer().id().toString());
        receipt.consumer().actor().ifPresent(id -> result.put("actor", id.toString()));
        receipt.nexus().ifPresent(id -> result.put("nexus", id.toString()));
        receipt.drop().ifPresent(id -> result.put("drop", id.toString()));
        // The anchor is a nested map of the dimension id and the block coordinates as ints.
        receipt.anchor().ifPresent(anchor -> result.put("anchor", Map.of(
            "dimension", anchor.dimension().location().toString(),
            "x", anchor.pos().getX(), "y", anchor.pos().getY(), "z", anchor.pos().getZ()
        )));
        // Each optional part of the receipt is left out when absent, so scripts must check for a
        // key before reading it.
        receipt.nexusBefore().ifPresent(account -> result.put("nexusBefore", account(account)));
        receipt.nexusAfter().ifPresent(account -> result.put("nexusAfter", account(account)));
        TreeMap<String, Object> changes = new TreeMap<>();
        // Changes are sorted by id text, each holding pool maps for before and after.
        receipt.changes().forEach((id, change) -> changes.put(id.toString(), Map.of(
            "before", pool(change.before()), "after", pool(change.after())
        )));
        result.put("changes", Collections.unmodifiableMap(changes));
        return Collections.unmodifiableMap(result);
    }

    private static Map<String, Object> account(AccountSnapshot account) {
        TreeMap<String, String> currencies = new TreeMap<>();
        account.currencies().forEach((id, units) -> currencies.put(id.toString(), Long.toString(units)));
        return Map.of(
            "raw", account.raw().toString(),
            "total", account.total().toString(),
            "capacity", account.capacity(),
            "currencies", Collections.unmodifiableMap(currencies)
        );
    }

    static Map<String, Object> job(PlayerPowerService.Job job) {
        // Map.of gives no fixed key order, unlike the LinkedHashMap used by reply and pool.
        return Map.of(
            "id", job.id().toString(),
            "operation", job.operation().name(),
            "currency", job.currency().toString(),
            "total", job.total().toString(),
            "completed", job.completed().toString(),
            "status", job.status().name(),
            "source", job.consumer().id().toString()
        );
    }
}
