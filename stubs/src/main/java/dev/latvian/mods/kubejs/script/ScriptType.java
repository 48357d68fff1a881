// Stand-in for KubeJS's ScriptType, written for this project.
package dev.latvian.mods.kubejs.script;

public enum ScriptType { STARTUP, SERVER, CLIENT }
