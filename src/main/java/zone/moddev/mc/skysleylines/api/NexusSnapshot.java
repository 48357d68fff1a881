/*
 * Quote result that pairs a nexus with its account state; capacity is read from the account.
 */
package zone.moddev.mc.skysleylines.api;

public record NexusSnapshot(Nexus nexus, AccountSnapshot account, int rechargeTicks, double localStrength) {

    public int capacity() { return account.capacity(); }
}
