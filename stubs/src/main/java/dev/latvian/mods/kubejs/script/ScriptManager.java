// Stand-in for KubeJS's script manager, written for this project.
package dev.latvian.mods.kubejs.script;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Runs the scripts of one type in Rhino, with that type's bindings and the event groups in scope. A script
 * error is reported with its file and line, and the other scripts still run.
 */
public final class ScriptManager {
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected boolean hasFeature(Context context, int feature) {
            return feature == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS || super.hasFeature(context, feature);
        }
    };
    private final ScriptType type;
    private final Consumer<String> errors;

    private final ScriptableObject scope;

    public ScriptManager(ScriptType type, Map<String, Object> bindings, List<EventGroup> groups, Consumer<String> errors) {
        this.type = type;
        this.errors = errors;
        Context context = enter();
        try {
            scope = context.initStandardObjects();
            bindings.forEach(this::put);
            put("console", new Console());
            for (EventGroup group : groups) {
                NativeObject object = new NativeObject();
                group.handlers().forEach((name, handler) -> object.put(name, object, register(handler)));
                ScriptableObject.putProperty(scope, group.name(), object);
            }
        } finally {
            Context.exit();
        }
    }

    /** The plugins named in every kubejs.plugins.txt on the classpath. */
    public static List<KubeJSPlugin> plugins() throws IOException, ReflectiveOperationException {
        List<KubeJSPlugin> plugins = new ArrayList<>();
        for (URL url : Collections.list(ScriptManager.class.getClassLoader().getResources("kubejs.plugins.txt"))) {
            try (InputStream stream = url.openStream()) {
                for (String line : new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String name = line.strip();
                    if (!name.isEmpty() && !name.startsWith("#"))
                        plugins.add((KubeJSPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
                }
            }
        }
        return plugins;
    }

    private static Context enter() {
        Context context = FACTORY.enterContext();
        context.setLanguageVersion(Context.VERSION_ES6);
        // Booleans, numbers and strings reach scripts as JavaScript values, not Java objects.
        context.getWrapFactory().setJavaPrimitiveWrap(false);
        return context;
    }

    public void put(String name, Object value) {
        Context context = enter();
        try {
            ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
        } finally {
            Context.exit();
        }
    }

    private BaseFunction register(EventHandler handler) {
        return new BaseFunction() {
            @Override
            public Object call(Context context, Scriptable callScope, Scriptable thisObject, Object[] arguments) {
                // Only the one-argument form is accepted; KubeJS also lets some events take a
                // target id before the handler function.
                if (arguments.length != 1 || !(arguments[0] instanceof Function function))
                    throw new IllegalArgumentException(handler.name() + " takes one handler function");
                handler.listen(event -> {
                    Context inner = enter();
                    try {
                        function.call(inner, scope, scope, new Object[] {Context.javaToJS(event, scope)});
                    } catch (RhinoException failure) {
                        report(failure);
                    } finally {
                        Context.exit();
                    }
                });
                return Undefined.instance;
            }
        };
    }

    private void report(RhinoException failure) {
        errors.accept("Script error in " + failure.sourceName() + ":" + failure.lineNumber() + ": " + failure.details());
    }

    /** Runs every .js file in the folder, in name order. */
    public void loadDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) return;
        List<Path> files;
        // Only files directly in the folder are read; KubeJS also loads scripts from its
        // subfolders and orders them by a priority comment before their names.
        try (Stream<Path> listing = Files.list(directory)) {
            files = listing.filter(path -> path.toString().endsWith(".js")).sorted().toList();
        }
        for (Path file : files) {
            try {
                evaluate(Files.readString(file), type.name().toLowerCase(java.util.Locale.ROOT) + "_scripts/" + file.getFileName());
            } catch (RhinoException failure) {
                report(failure);
            }
        }
    }

    /** Evaluates code and returns its value as a Java object (null for undefined). */
    public Object evaluate(String code, String sourceName) {
        Context context = enter();
        try {
            Object result = context.evaluateString(scope, code, sourceName, 1, null);
            if (result instanceof Wrapper wrapper) return wrapper.unwrap();
            return result == Undefined.instance ? null : result instanceof Scriptable ? Context.toString(result) : result;
        } finally {
            Context.exit();
        }
    }

    public ScriptType type() { return type; }

    /** The scripts' console: each log line is reported with the script type. */
    public final class Console {
        public void log(Object... values) {
            StringBuilder line = new StringBuilder(type.name().toLowerCase(java.util.Locale.ROOT)).append(':');
            for (Object value : values)
                line.append(' ').append(value instanceof Wrapper wrapper ? wrapper.unwrap() : Context.toString(value));
            errors.accept(line.toString());
        }
    }
}
