// Stand-in for KubeJS's KubeEvent, written for this project.
package dev.latvian.mods.kubejs.event;

/** What a script handler receives. */
public interface KubeEvent {}
