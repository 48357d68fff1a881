/*
 * Starts a server at seed 12345 with KubeJS startup scripts that register pack currencies, three
 * of them invalid, and a server script that logs pool changes. The boot log is captured in boot.
 * Listeners on the NeoForge bus record each Pre and Post transaction event in transactions, and
 * the static veto flag makes the Pre listener cancel. The tests share the account at the nexus at
 * -550 65 193, so balances are measured against mana() rather than fixed numbers. The last two
 * tests call the parsing and registry classes directly.
 */
package zone.moddev.mc.skysleylines.integration.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.ExampleServer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zone.moddev.mc.skysleylines.TestServers;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.NexusTransactionEvent;
import zone.moddev.mc.skysleylines.api.Paradigm;
import zone.moddev.mc.skysleylines.api.ParadigmRegistry;

/** Pack currencies from startup scripts, the server bindings and the script events (seed 12345). */
class KubeJsTest {
    /**
     * Script arguments naming the nexus block in the overworld, inserted into the script calls.
     */
    static final String AT_NEXUS = "server.overworld(), -550, 65, 193";
    @TempDir
    static Path game;
    static ExampleServer server;
    /**
     * Receives the output written during start, where startup script errors appear.
     */
    static final ByteArrayOutputStream boot = new ByteArrayOutputStream();
    static final List<String> transactions = new ArrayList<>();
    /**
     * The Pre listener reads this on every event, so a test that sets it has to clear it.
     */
    static boolean veto;

    @BeforeAll
    static void start() throws Exception {
        // currencies.js registers mana at 4 and ember at 3/2. The other three startup scripts
        // fail: one uses a non-kubejs namespace, one passes a plain number instead of a string,
        // and one registers mana a second time.
        server = TestServers.start(game, Map.of(
            "server.properties", "level-seed=12345\n",
            "kubejs/startup_scripts/currencies.js", "LeyLines.registerCurrency('kubejs:mana', '4')\nLeyLines.registerCurrency('kubejs:ember', '3/2')\n",
            "kubejs/startup_scripts/not_kubejs.js", "LeyLines.registerCurrency('minecraft:gold', '2')\n",
            "kubejs/startup_scripts/number.js", "LeyLines.registerCurrency('kubejs:number', 4)\n",
            "kubejs/startup_scripts/twice.js", "LeyLines.registerCurrency('kubejs:mana', '5')\n",
            "kubejs/server_scripts/events.js", "LeyLinesEvents.playerPoolChanged(event => console.log('changed', event.playerId, "
                + "event.currency, event.before.units, event.after.units, event.receipt.operation))\n"), boot);
        // Registered after the server has started, so only transactions made by the tests are
        // recorded.
        NeoForge.EVENT_BUS.addListener((NexusTransactionEvent.Pre event) -> {
            transactions.add("pre " + event.proposed().request().operation());
            event.setCanceled(veto);
        });
        NeoForge.EVENT_BUS.addListener((NexusTransactionEvent.Post event) -> transactions.add("post " + event.receipt().revision()));
    }

    @Test
    void startupScriptsRegisterPackCurrenciesAndReportBadOnes() {
        String log = boot.toString();
        assertTrue(log.contains("[kubejs] Script error in startup_scripts/not_kubejs.js:1: Wrapped java.lang.IllegalArgumentException: "
            + "Pack currency IDs must use the kubejs namespace: minecraft:gold"), log);
        assertTrue(log.contains("number.js:1: Wrapped java.lang.IllegalArgumentException: Expected a nonnegative exact amount"), log);
        assertTrue(log.contains("twice.js:1: Wrapped java.lang.IllegalArgumentException: Duplicate pack currency: kubejs:mana"), log);
        // Only the two valid currencies are listed, in id order, and mana keeps the rate of 4 from
        // its first registration.
        assertEquals("[feedback] kubejs:ember: 3/2 per raw, active true\n[feedback] kubejs:mana: 4 per raw, active true\n[result] 1\n",
            server.run("/skysleylines rates"));
        String account = server.run("/skysleylines account -550 65 193");
        // Ember has never been converted, so it holds 0 units, and gold was never registered.
        assertTrue(account.contains("kubejs:ember: 0 units (3/2 per raw)") && account.contains("kubejs:mana: ") && !account.contains("gold"), account);
    }

    @Test
    void inspectAtShowsTheFieldAndTheAccountAtANexusOnly() {
        String nexus = server.run("js LeyLines.inspectAt(" + AT_NEXUS + ")");
        assertTrue(nexus.contains("active=true, naturalStrength=0.678") && nexus.contains("account={nexus=NexusId[")
            && nexus.contains("kubejs:mana={"), nexus);
        // Away from a nexus the field is still inspected, but the account is null.
        assertTrue(server.run("js LeyLines.inspectAt(server.overworld(), 0, 65, 0)").contains("account=null}"));
    }

    @Test
    void transactionsCommitReportFailuresAndRefuseBadArguments() {
        // The balance is read first because earlier tests may have changed it.
        long mana = mana();
        String convert = server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:mana', '10', 'kubejs:test')");
        assertTrue(convert.contains("succeeded=true") && convert.contains("revision=") && convert.contains("before={") && convert.contains("after={") && convert.contains("nexus=NexusId["), convert);
        assertTrue(server.run("js LeyLines.spendAt(" + AT_NEXUS + ", 'kubejs:mana', '15', 'kubejs:test')").contains("succeeded=true"));
        assertTrue(server.run("js LeyLines.returnToRawAt(" + AT_NEXUS + ", 'kubejs:mana', '5', 'kubejs:test')").contains("succeeded=true"));
        // Converting 10 raw at 4 per raw adds 40, then 15 are spent and 5 returned to raw, for a
        // net gain of 20.
        assertEquals(mana + 40 - 15 - 5, mana());
        // Each row gives the function, its currency and amount, and the expected status. 1000 raw
        // is more than the nexus holds, 1000 mana is more than the account holds, and 1/3 raw at
        // 3/2 per raw would give half a unit.
        for (String[] failure : new String[][] {{"convertAt", "'kubejs:mana', '1000'", "INSUFFICIENT_RAW"},
                {"spendAt", "'kubejs:mana', '1000'", "INSUFFICIENT_CURRENCY"}, {"convertAt", "'kubejs:ember', '1/3'", "NON_INTEGRAL_OUTPUT"},
                {"convertAt", "'kubejs:gold', '1'", "UNKNOWN_CURRENCY"}})
            assertTrue(server.run("js LeyLines." + failure[0] + "(" + AT_NEXUS + ", " + failure[1] + ", 'kubejs:test')")
                .contains("status=" + failure[2]), failure[2]);
        assertTrue(server.run("js LeyLines.convertAt(server.overworld(), 0, 65, 0, 'kubejs:mana', '1', 'kubejs:test')").contains("NO_NEXUS"));
        // The next call checks that succeeded can be used directly as a script condition.
        assertTrue(server.run("js LeyLines.convertAt(server.overworld(), 0, 65, 0, 'kubejs:mana', '1', 'kubejs:test').succeeded ? 'yes' : 'no'")
            .contains("[js] no"), "a failed result's succeeded is a script boolean");
        // Bad arguments come back as errors rather than as a status.
        assertTrue(server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'mana', '1', 'kubejs:test')").contains("Expected a namespaced ID: mana"));
        assertTrue(server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:mana', '1.5', 'kubejs:test')").contains("Expected a nonnegative exact amount"));
    }

    /**
     * Reads the current mana units from the account command's text. The assertion fails the test
     * if the line is missing.
     */
    static long mana() {
        var match = java.util.regex.Pattern.compile("kubejs:mana: ([0-9]+) units").matcher(server.run("/skysleylines account -550 65 193"));
        assertTrue(match.find());
        return Long.parseLong(match.group(1));
    }

    @Test
    void aCancelledPreEventLeavesTheAccountUnchanged() {
        String before = server.run("/skysleylines account -550 65 193");
        transactions.clear();
        veto = true;
        // The Pre listener cancels, so only a pre entry is recorded and the account text stays the
        // same.
        assertTrue(server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:mana', '1', 'kubejs:test')").contains("status=CANCELLED"));
        // Cleared before the next call, since the listener reads the flag on each event.
        veto = false;
        assertEquals(List.of("pre CONVERT"), transactions);
        assertEquals(before, server.run("/skysleylines account -550 65 193"));
        server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:mana', '1', 'kubejs:test')");
        // The successful call adds its own pre entry and then a post entry carrying the new
        // revision.
        assertEquals(List.of("pre CONVERT", "pre CONVERT"), transactions.subList(0, 2));
        assertTrue(transactions.get(2).startsWith("post "));
    }

    @Test
    void grantedVisionReachesTheClientInItsStyleUntilRevoked() {
        server.run("join alex");
        String alex = "server.getPlayerList().getPlayerByName('alex')";
        server.run("js LeyLines.grantVision(" + alex + ", 'kubejs:scroll', 200)");
        // With no style given, the vision is sent in the RIVER style.
        assertTrue(server.run("tick").contains("style=LeyVisionStyle{pattern=RIVER"));
        // A second grant from the same source with crackle replaces the style.
        server.run("js LeyLines.grantVision(" + alex + ", 'kubejs:scroll', 200, 'skysleylines:crackle')");
        assertTrue(server.run("tick").contains("style=LeyVisionStyle{pattern=CRACKLE"));
        server.run("js LeyLines.revokeVision(" + alex + ", 'kubejs:scroll')");
        // Revoking sends an empty geometry.
        assertTrue(server.run("tick").contains("reaches=[0], crossings=[0]"));
        assertTrue(server.run("js LeyLines.grantVision(" + alex + ", 'kubejs:scroll', 200, 'kubejs:nope')")
            .contains("Unknown ley vision style kubejs:nope"));
        server.run("leave alex");
    }

    @Test
    void poolChangesReachScriptHandlers() {
        server.run("join cara");
        // The server script logs the player id, the currency, the units before and after, and the
        // operation. Configuring the pool leaves units at 0, and setting the balance takes them
        // from 0 to 10.
        String out = server.run("js LeyLines.configurePool(server.getPlayerList().getPlayerByName('cara'), 'kubejs:mana', true, '100', null, 'kubejs:test')");
        String id = server.server().getPlayerList().getPlayerByName("cara").getUUID().toString();
        assertTrue(out.contains("[kubejs] server: changed " + id + " kubejs:mana 0 0 CONFIGURE"), out);
        out = server.run("js LeyLines.setPoolBalance(server.getPlayerList().getPlayerByName('cara'), 'kubejs:mana', '10', 'kubejs:test')");
        assertTrue(out.contains("[kubejs] server: changed " + id + " kubejs:mana 0 10 ADJUST"), out);
        server.run("leave cara");
    }

    @Test
    void amountsAndIdsParseExactly() {
        assertEquals(new MagicAmount(BigInteger.valueOf(3), BigInteger.TWO), LeyServerScripts.exactAmount("3/2"));
        // "0/5" reduces to zero.
        assertEquals(MagicAmount.ZERO, LeyServerScripts.exactAmount("0/5"));
        // Each of these is rejected: a leading zero, a zero denominator, a negative, a decimal, an
        // empty string, a non-string number and a 65,536-digit string.
        for (Object bad : new Object[] {"03", "3/0", "-1", "1.5", "", 2.0, "1".repeat(65_536)})
            assertThrows(IllegalArgumentException.class, () -> LeyServerScripts.exactAmount(bad));
        assertEquals(ResourceLocation.parse("kubejs:mana"), LeyServerScripts.namespaced("kubejs:mana"));
        // An id needs a namespace and a non-empty path, and an upper-case namespace is refused.
        for (String bad : new String[] {"mana", "kubejs:", "Kube:mana"})
            assertThrows(IllegalArgumentException.class, () -> LeyServerScripts.namespaced(bad));
    }

    @Test
    void registrationClosesAtLoadCompleteAndParadigmsAreUnique() {
        // Registration is refused after loading completes, even on a newly created instance.
        assertThrows(IllegalStateException.class, () -> new PackCurrencies().registerCurrency("kubejs:late", "1"));
        ParadigmRegistry registry = new ParadigmRegistry();
        var mana = new Paradigm.Currency(ResourceLocation.parse("pack:mana"), () -> MagicAmount.of(2));
        registry.register(new Paradigm<>(ResourceLocation.parse("pack:magic"), null, List.of(mana)));
        // A paradigm id can be registered only once.
        assertThrows(IllegalArgumentException.class, () -> registry.register(new Paradigm<>(ResourceLocation.parse("pack:magic"), null, List.of())));
        var ember = new Paradigm.Currency(ResourceLocation.parse("pack:ember"), () -> MagicAmount.ONE);
        // Reusing the mana currency in a second paradigm is refused.
        assertThrows(IllegalArgumentException.class, () -> registry.register(new Paradigm<>(ResourceLocation.parse("pack:fire"), null, List.of(ember, mana))));
        // Rates can be read only after freeze.
        assertThrows(IllegalStateException.class, registry::configuredRates);
        registry.freeze();
        assertThrows(IllegalStateException.class, () -> registry.register(new Paradigm<>(ResourceLocation.parse("pack:fire"), null, List.of(ember))));
        // Only mana appears, so the refused paradigm added nothing for ember.
        assertEquals(Map.of(mana.id(), MagicAmount.of(2)), registry.configuredRates());
    }
}
