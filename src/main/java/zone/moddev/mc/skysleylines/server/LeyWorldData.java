/*
 * Keeps every overworld Nexus account, pin and player-energy record as world saved data, stored as
 * NBT under a "data" root with a schema number. get() reads the existing file or starts from
 * defaults, activates staged pins, applies the configured pool limits and currency rates, then
 * registers the object with overworld storage so the server saves it. load() checks every field
 * and throws on any mismatch instead of resetting the network. encode() writes back under the
 * highest schema among the features that have history. Before the first pin, player-energy save,
 * pool-limit change or rate migration, a backup copy is written beside the save.
 */
package zone.moddev.mc.skysleylines.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;

import zone.moddev.mc.skysleylines.LeyConfig;
import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.LeyProfile;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.Nexus;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.api.RateMigration;
import zone.moddev.mc.skysleylines.api.RateMigrationEvent;
import zone.moddev.mc.skysleylines.core.NexusLedger;

/** Versioned persistent authority for every overworld Nexus account. */
public final class LeyWorldData extends SavedData {
    public static final String NAME = "skysleylines";
    /**
     * Schema 1 is the legacy layout that stored whole units plus a tick remainder; each later
     * constant adds one persisted feature.
     */
    private static final int BASE_SCHEMA = 2, RECHARGE_SCHEMA = 3, PLAYER_SCHEMA = 4, PIN_SCHEMA = 5, CAPACITY_SCHEMA = 6;
    public static final int SCHEMA = CAPACITY_SCHEMA;
    /**
     * The history flags decide which schema number and optional sections encode() writes, and once
     * set they are never cleared.
     */
    final NexusPins pins = new NexusPins(); private boolean hasPinHistory; final PlayerEnergyData playerEnergy = new PlayerEnergyData(); private boolean hasPlayerHistory; private final LeyProfile profile; private final NexusLedger ledger; private final LongSupplier clock;
    /**
     * Holds the rates last passed to configureCurrencies; previewMigration compares saved rates
     * against these.
     */
    private Map<ResourceLocation, MagicAmount> configuredRates = Map.of();
    /**
     * A new world starts at the profile's recharge ticks and the neutral capacity scale.
     * storageDirectory stays null until get() sets it, so backups made before then throw.
     */
    private Path storageDirectory; private boolean hasRechargeHistory, hasCapacityHistory; public LeyWorldData(LeyProfile profile, LongSupplier clock) { this(profile,clock,profile.rechargeTicks(),NexusLedger.CAPACITY_SCALE_ONE); }
    private LeyWorldData(LeyProfile profile, LongSupplier clock, int ticks, int scale) { this.profile=profile; ledger=new NexusLedger(ticks,scale); this.clock=clock; }
    public LeyProfile profile() { return profile; } public NexusLedger ledger() { return ledger; }
    /**
     * The clock reads overworld game time on each call rather than capturing it once.
     */
    public static LeyWorldData get(MinecraftServer server) {
        LongSupplier clock = () -> server.overworld().getGameTime();
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(NAME + ".dat");
        int configuredTicks = LeyConfig.rechargeOverride(), configuredScale = LeyConfig.capacityScale();
        // Files.notExists is false when existence cannot be determined, so such a path is treated
        // as existing and read. A read failure then throws instead of a fresh world replacing the
        // file.
        Map<ResourceLocation, MagicAmount> rates = LeyLinesApi.paradigms().configuredRates(); boolean exists = !Files.notExists(path); LeyWorldData data;
        // A schema 1 file is copied aside only after it loads, because load marks it dirty and the
        // next save rewrites it in the newer layout.
        if (exists) try { CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap()); if (!root.contains("data", CompoundTag.TAG_COMPOUND)) throw new IllegalStateException("Missing ley data root"); CompoundTag saved=root.getCompound("data"); data=load(saved,clock); if (saved.getInt("schema")==1) copyBackup(path,"schema1"); }
            catch (IOException | RuntimeException error) { throw new IllegalStateException("Cannot safely read " + path + "; existing ley data has not been replaced", error); }
        else { data=new LeyWorldData(LeyConfig.defaults(),clock); data.setDirty(); }
        // storageDirectory must be set here, before the pool-settings step and later pin or
        // player-energy backups that need it.
        data.storageDirectory = path.getParent(); if (data.pins.activateStaged()) data.setDirty();
        // The backup reason is "before-capacity" when the configured scale differs from the saved
        // one, otherwise "before-recharge". The copy step is handed to the ledger as the backup
        // action and only copies when a file existed. A failed copy is rethrown as
        // IllegalStateException.
        String backupReason = configuredScale != data.ledger.capacityScale() ? "before-capacity" : "before-recharge"; data.applyPoolSettings(configuredTicks, configuredScale, () -> { if (exists) try { copyBackup(path, backupReason); } catch (IOException error) { throw new IllegalStateException("Nexus pool settings backup failed; ley data has not been replaced", error); } });
        // Currencies are bound after the pool limits are applied.
        data.configureCurrencies(rates); server.overworld().getDataStorage().set(NAME, data); return data;
    }
    /**
     * A random UUID in the name keeps repeated backups for the same reason from overwriting one
     * another.
     */
    private static void copyBackup(Path path,String reason) throws IOException { Files.copy(path, path.resolveSibling(NAME + "-" + reason + "-" + UUID.randomUUID() + ".dat.bak")); }
    /**
     * The first staged pin triggers a backup of the current state before the pin is added. The
     * flag is set only after backupCurrent returns, so a failed backup leaves it false and the
     * next attempt backs up again.
     */
    List<Nexus> activePins() { return pins.active(); } void stagePin(NexusPins.Pin staged) {
        if (ledger.mutationInProgress()) throw new IllegalStateException("Nested ledger mutation");
        if (!hasPinHistory) { backupCurrent("before-pins"); hasPinHistory=true; }
        pins.put(staged); setDirty();
    }
    /**
     * Backs up the in-memory state rather than the file, wrapped in the same "data" root as the
     * world file. createTempFile gives each backup a unique name.
     */
    private void backupCurrent(String reason) {
        if (storageDirectory==null) throw new IllegalStateException("No world backup directory");
        try { Files.createDirectories(storageDirectory); Path backup=Files.createTempFile(storageDirectory, NAME+"-"+reason+"-", ".dat.bak");
            CompoundTag root=new CompoundTag(); root.put("data", encode(new CompoundTag())); NbtIo.writeCompressed(root,backup);
        } catch (IOException error) { throw new IllegalStateException("Ley ledger backup failed ("+reason+"); ledger unchanged", error); }
    }
    /**
     * The backup runs only when neither flag is set. With pin history present, encode already
     * writes playerEnergy.
     */
    void preparePlayerSave() { if (!hasPlayerHistory && !hasPinHistory) { backupCurrent("before-player-energy"); hasPlayerHistory=true; } }
    public void applyRechargeOverride(int ticks, Runnable backupAction) { applyPoolSettings(ticks,ledger.capacityScale(),backupAction); }
    /**
     * A ticks value of 0 means the profile default. For example, with profile recharge 1200, ticks
     * 0 and the ledger at 600, target is 1200 and rechargeChanged is true. The history flags and
     * dirty mark change only when changeLimits reports a change. The clock is clamped to be
     * non-negative.
     */
    public void applyPoolSettings(int ticks, int capacityScale, Runnable backupAction) {
        int target=ticks==0?profile.rechargeTicks():ticks; boolean rechargeChanged=target!=ledger.rechargeTicks();
        boolean capacityChanged=capacityScale!=ledger.capacityScale();
        if (ledger.changeLimits(target,capacityScale,Math.max(0, clock.getAsLong()),backupAction)) { hasRechargeHistory |= rechargeChanged; hasCapacityHistory |= capacityChanged; setDirty(); }
    }
    /**
     * Saved rates stay in the ledger. A configured rate that differs from the saved one is only
     * logged, and the change needs a migration through previewMigration and applyMigration.
     * Map.copyOf rejects null keys or values.
     */
    public void configureCurrencies(Map<ResourceLocation, MagicAmount> rates) {
        if (ledger.bindCurrencies(rates)) setDirty();
        configuredRates=Map.copyOf(rates); rates.forEach((id,rate)->{ if (!rate.equals(ledger.rates().get(id))) LogUtils.getLogger().warn("Ley currency {} retains saved rate {}; configured {} requires explicit migration",id,ledger.rates().get(id),rate); });
    }
    /**
     * Throws when a retired pin still holds a currency whose configured rate differs from its
     * saved rate, so such balances must be recovered first.
     */
    public RateMigration previewMigration() {
        // Ledger entries are fetched only when pins exist, since with no pins the loop below has
        // nothing to check.
        Map<NexusId, NexusLedger.Balance> balances = pins.list().isEmpty() ? Map.of() : ledger.entries();
        for (NexusPins.Pin pin : pins.list()) {
            if (pin.state() != NexusPins.State.RETIRED) continue; NexusLedger.Balance balance=balances.get(pin.nexus().id()); if (balance==null) continue;
            for (ResourceLocation currency : balance.currencies().keySet()) {
                MagicAmount configured = configuredRates.get(currency);
                if (configured != null && !configured.equals(ledger.savedRate(currency)))
                    throw new IllegalStateException("Recover "+currency+" from retired pin "+pin.id()+" before migrating its rate");
            }
        }
        return ledger.previewMigration(configuredRates, Math.max(0, clock.getAsLong()));
    }
    /**
     * The caller's preview is checked against a fresh one, so a preview made before the rates or
     * pins changed returns false without touching the ledger.
     */
    public boolean applyMigration(RateMigration preview) {
        if (!preview.newRates().equals(previewMigration().newRates())) return false;
        return ledger.applyMigration(preview,Math.max(0,clock.getAsLong()),new NexusLedger.MigrationHooks(){
            // A cancelled Pre event makes this hook return false.
            @Override public boolean before(RateMigration migration){ return !NeoForge.EVENT_BUS.post(new RateMigrationEvent.Pre(migration)).isCanceled(); }
            // Writes the same in-memory snapshot as backupCurrent, under a "before-rates" prefix.
            @Override public void backup(){ if (storageDirectory==null) throw new IllegalStateException("No world backup directory"); try { Files.createDirectories(storageDirectory); Path backup=Files.createTempFile(storageDirectory, NAME+"-before-rates-", ".dat.bak"); CompoundTag root=new CompoundTag(); root.put("data", encode(new CompoundTag())); NbtIo.writeCompressed(root,backup); } catch (IOException error) { throw new IllegalStateException("Rate migration backup failed; ledger unchanged", error); } }
            // Marks the data dirty before posting the Post event.
            @Override public void after(RateMigration migration){ setDirty(); NeoForge.EVENT_BUS.post(new RateMigrationEvent.Post(migration)); }
            // Only logs, because by the time this hook runs the migration has already been
            // committed.
            @Override public void failure(RuntimeException error){ LogUtils.getLogger().error("Ley rate migration observer failed after commit", error); }
        });
    }
    /**
     * Every field is checked with require before it is read, since CompoundTag getters return
     * defaults for missing keys and a missing field would silently zero the network.
     */
    public static LeyWorldData load(CompoundTag saved, LongSupplier clock) {
        require(saved,"schema",CompoundTag.TAG_INT); require(saved,"layoutVersion",CompoundTag.TAG_INT); int schema=saved.getInt("schema");
        // Only schemas 1 to 6 with layout version 1 are accepted. A newer save is refused rather
        // than downgraded.
        if (schema<1 || schema>CAPACITY_SCHEMA || saved.getInt("layoutVersion")!=1) throw new IllegalStateException("Unsupported ley save or layout version; refusing to reset the network");
        require(saved,"dimension",CompoundTag.TAG_STRING); if (!saved.getString("dimension").equals("minecraft:overworld")) throw new IllegalStateException("Unsupported ley dimension profile");
        require(saved,"profile",CompoundTag.TAG_COMPOUND); CompoundTag p=saved.getCompound("profile");
        for (String key : new String[]{"spacing","lineWidth","nexusRadius","verticalReach","capacity","rechargeTicks"}) require(p,key,CompoundTag.TAG_INT);
        LeyProfile profile = new LeyProfile(p.getInt("spacing"),p.getInt("lineWidth"),p.getInt("nexusRadius"),p.getInt("verticalReach"),p.getInt("capacity"),p.getInt("rechargeTicks"));
        int effectiveTicks=profile.rechargeTicks();
        // From schema 3 on, the effective recharge may differ from the profile's, for example
        // after an override.
        if (schema>=RECHARGE_SCHEMA) { require(saved,"effectiveRechargeTicks",CompoundTag.TAG_INT); effectiveTicks=saved.getInt("effectiveRechargeTicks"); }
        // Saves older than CAPACITY_SCHEMA had no capacity scaling and load at the neutral scale
        // CAPACITY_SCALE_ONE.
        int capacityScale=NexusLedger.CAPACITY_SCALE_ONE; if (schema==CAPACITY_SCHEMA) { require(saved,"effectiveCapacityScale",CompoundTag.TAG_INT); capacityScale=saved.getInt("effectiveCapacityScale"); }
        // History flags are rebuilt from the schema, so a reload writes back at least the schema
        // it was read from.
        LeyWorldData data = new LeyWorldData(profile,clock,effectiveTicks,capacityScale); data.hasRechargeHistory=schema>=RECHARGE_SCHEMA; data.hasCapacityHistory=schema==CAPACITY_SCHEMA; if (schema>=BASE_SCHEMA) {
            // Rates are restored before balances because the currency check below only accepts ids
            // already present in ledger.rates().
            require(saved,"revision",CompoundTag.TAG_LONG); data.ledger.restoreRevision(saved.getLong("revision")); for (Tag raw : compounds(saved,"rates")) { CompoundTag row=(CompoundTag)raw; require(row,"id",CompoundTag.TAG_STRING); data.ledger.restoreRate(identifier(row.getString("id")),amount(row,"rate")); }
        }
        // Pins are read before balances so that pinned balance rows can be resolved.
        if (schema==PIN_SCHEMA || (schema==CAPACITY_SCHEMA && saved.contains("pins"))) { data.hasPinHistory=true; data.pins.read(saved); }
        ListTag rows=compounds(saved,"balances"); for (int index=0; index<rows.size(); index++) {
            CompoundTag row=rows.getCompound(index); require(row,"dimension",CompoundTag.TAG_STRING); require(row,"capacity",CompoundTag.TAG_INT); require(row,"tick",CompoundTag.TAG_LONG); NexusId id;
            // A pinned row must name a pin that exists, is not staged for addition, and whose
            // capacity under this profile equals the saved capacity.
            if (schema>=PIN_SCHEMA && row.contains("pin")) { require(row,"pin",CompoundTag.TAG_STRING); var pin=data.pins.get(identifier(row.getString("pin"))); if (pin==null || pin.state()==NexusPins.State.STAGED_ADD || pin.nexus().capacity(profile)!=row.getInt("capacity")) throw new IllegalArgumentException("Invalid pinned account: "+row.getString("pin")); id=NexusId.pinned(row.getString("dimension"),pin.id());
            } else { for (String key : new String[]{"ax","az","bx","bz"}) require(row,key,CompoundTag.TAG_INT); id=new NexusId(row.getString("dimension"),row.getInt("ax"),row.getInt("az"),row.getInt("bx"),row.getInt("bz")); }
            if (!id.dimension().equals("minecraft:overworld")) throw new IllegalArgumentException("Inactive dimension balance");
            TreeMap<ResourceLocation,Long> currencies=new TreeMap<>(); MagicAmount raw; if (schema==1) {
                // Legacy rows convert to an exact amount. For example, available 3 and remainder
                // 300 with 1200 recharge ticks gives 3 plus 300/1200. A full balance with a
                // nonzero remainder is rejected.
                require(row,"available",CompoundTag.TAG_INT); require(row,"remainder",CompoundTag.TAG_LONG); int available=row.getInt("available"); long remainder=row.getLong("remainder"); if (available<0||available>row.getInt("capacity")||remainder<0||remainder>=data.profile.rechargeTicks()||available==row.getInt("capacity")&&remainder!=0) throw new IllegalArgumentException("Invalid legacy balance"); raw=MagicAmount.of(available).add(MagicAmount.fraction(remainder,data.profile.rechargeTicks()));
            } else { raw=amount(row,"raw"); for (Tag currencyRaw : compounds(row,"currencies")) { CompoundTag currencyTag=(CompoundTag)currencyRaw; require(currencyTag,"id",CompoundTag.TAG_STRING); require(currencyTag,"units",CompoundTag.TAG_LONG); ResourceLocation currency=identifier(currencyTag.getString("id")); long units=currencyTag.getLong("units"); if (units<=0||!data.ledger.rates().containsKey(currency)||currencies.putIfAbsent(currency,units)!=null) throw new IllegalArgumentException("Invalid/duplicate currency balance"); } }
            data.ledger.restore(id,new NexusLedger.Balance(row.getInt("capacity"),raw,currencies,row.getLong("tick")),data.hasCapacityHistory);
        }
        // Player energy is required for schema 4, for any save with pin history, and for schema 6
        // saves that include it.
        if (schema==PLAYER_SCHEMA || data.hasPinHistory || (schema==CAPACITY_SCHEMA && saved.contains("playerEnergy"))) { data.hasPlayerHistory=true; require(saved,"playerEnergy",CompoundTag.TAG_COMPOUND); data.playerEnergy.read(saved.getCompound("playerEnergy"),data.ledger); }
        // Marked dirty so the legacy file is rewritten in the current layout.
        if (schema==1) data.setDirty(); return data;
    }
    /**
     * An empty list is accepted whatever element type it reports.
     */
    static ListTag compounds(CompoundTag saved,String key) { require(saved,key,CompoundTag.TAG_LIST); ListTag list=(ListTag)saved.get(key); if (!list.isEmpty()&&list.getElementType()!=CompoundTag.TAG_COMPOUND) throw new IllegalArgumentException("Invalid "+key+" list"); return list; }
    /**
     * The explicit colon check rejects bare paths that tryParse would otherwise accept under the
     * default namespace.
     */
    static ResourceLocation identifier(String value) { ResourceLocation id=ResourceLocation.tryParse(value); if(!value.contains(":")||id==null) throw new IllegalArgumentException("Invalid currency identifier"); return id; }
    /**
     * Digits only, with no sign and no leading zeros. The numerator may be 0 and the denominator
     * must be positive.
     */
    static MagicAmount amount(CompoundTag saved,String key) { require(saved,key,CompoundTag.TAG_COMPOUND); CompoundTag tag=saved.getCompound(key); require(tag,"numerator",CompoundTag.TAG_STRING); require(tag,"denominator",CompoundTag.TAG_STRING); String n=tag.getString("numerator"),d=tag.getString("denominator"); if(!n.matches("0|[1-9][0-9]*")||!d.matches("[1-9][0-9]*")) throw new IllegalArgumentException("Invalid exact amount"); return new MagicAmount(new BigInteger(n),new BigInteger(d)); }
    static void putAmount(CompoundTag saved,String key,MagicAmount value) { CompoundTag tag=new CompoundTag(); tag.putString("numerator",value.numerator().toString()); tag.putString("denominator",value.denominator().toString()); saved.put(key,tag); }
    static void require(CompoundTag saved,String key,int type) { if (!saved.contains(key,type)) throw new IllegalArgumentException("Missing/invalid ley field: "+key); }
    /**
     * Recovered accounts are pruned against the current tick before encoding, so they are not
     * written out.
     */
    @Override public CompoundTag save(CompoundTag saved, HolderLookup.Provider provider) { ledger.pruneRecovered(Math.max(0, clock.getAsLong())); return encode(saved); }
    private CompoundTag encode(CompoundTag saved) {
        // The highest feature with history wins. For example, pin history without capacity history
        // writes schema 5, which load then expects to carry playerEnergy and pins.
        saved.putInt("schema", hasCapacityHistory?CAPACITY_SCHEMA:hasPinHistory?PIN_SCHEMA:hasPlayerHistory?PLAYER_SCHEMA:hasRechargeHistory?RECHARGE_SCHEMA:BASE_SCHEMA);
        if (hasCapacityHistory) saved.putInt("effectiveCapacityScale", ledger.capacityScale());
        // Any schema of 3 or above must carry effectiveRechargeTicks, because load requires it for
        // those schemas.
        if (hasRechargeHistory || hasPlayerHistory || hasPinHistory || hasCapacityHistory) saved.putInt("effectiveRechargeTicks", ledger.rechargeTicks());
        if (hasPlayerHistory || hasPinHistory) saved.put("playerEnergy", playerEnergy.write());
        if (hasPinHistory) saved.put("pins", pins.write());
        saved.putInt("layoutVersion", 1); saved.putString("dimension", "minecraft:overworld"); CompoundTag p=new CompoundTag(); p.putInt("spacing", profile.spacingBlocks()); p.putInt("lineWidth", profile.lineWidth()); p.putInt("nexusRadius", profile.nexusRadius()); p.putInt("verticalReach", profile.verticalReach()); p.putInt("capacity", profile.fullStrengthCapacity()); p.putInt("rechargeTicks", profile.rechargeTicks()); saved.put("profile", p);
        saved.putLong("revision", ledger.revision()); ListTag rates=new ListTag(); ledger.rates().forEach((currency,rate)->{ CompoundTag row=new CompoundTag(); row.putString("id", currency.toString()); putAmount(row,"rate",rate); rates.add(row); }); saved.put("rates",rates);
        // Pinned ids store the pin identifier instead of corner coordinates, matching the two
        // branches in load.
        ListTag balances=new ListTag(); for (Map.Entry<NexusId,NexusLedger.Balance> entry : ledger.entries().entrySet()) { NexusId id=entry.getKey(); NexusLedger.Balance balance=entry.getValue(); CompoundTag row=new CompoundTag(); row.putString("dimension", id.dimension()); if (id.pinId().isPresent()) row.putString("pin", id.pinId().get().toString()); else { row.putInt("ax", id.ax()); row.putInt("az", id.az()); row.putInt("bx", id.bx()); row.putInt("bz", id.bz()); } row.putInt("capacity", balance.capacity()); putAmount(row,"raw",balance.raw()); row.putLong("tick", balance.tick()); ListTag entries=new ListTag(); balance.currencies().forEach((currency,units)->{ CompoundTag value=new CompoundTag(); value.putString("id", currency.toString()); value.putLong("units", units); entries.add(value); }); row.put("currencies",entries); balances.add(row); }
        saved.put("balances",balances); return saved;
    }
}
