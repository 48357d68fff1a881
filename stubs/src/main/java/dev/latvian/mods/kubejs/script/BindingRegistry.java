// Stand-in for KubeJS's BindingRegistry, written for this project.
package dev.latvian.mods.kubejs.script;

import java.util.LinkedHashMap;
import java.util.Map;

/** Global names that scripts of one type see. */
public class BindingRegistry {
    private final ScriptType type;
    private final Map<String, Object> bindings = new LinkedHashMap<>();

    public BindingRegistry(ScriptType type) {
        this.type = type;
    }

    public ScriptType type() { return type; }

    public void add(String name, Object value) { bindings.put(name, value); }

    public Map<String, Object> bindings() { return bindings; }
}
