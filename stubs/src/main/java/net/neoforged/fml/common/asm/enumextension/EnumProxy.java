// Stand-in for FML's EnumProxy, written for this project.
package net.neoforged.fml.common.asm.enumextension;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * An extension value of a host enumeration. The loader binds it by the name its enum extension file gives,
 * building the value from the name and these parameters; an undeclared proxy has no value.
 */
public class EnumProxy<T> {
    private final Class<T> type;
    private final List<Object> parameters;
    private T value;

    public EnumProxy(Class<T> type, Object... parameters) {
        this.type = type;
        this.parameters = List.of(parameters);
    }

    public T getValue() {
        if (value == null) throw new IllegalStateException("Extension of " + type.getName() + " is not declared in an enum extension file");
        return value;
    }

    public void bind(String name) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() != parameters.size() + 1) continue;
            Object[] arguments = new Object[parameters.size() + 1];
            arguments[0] = name;
            for (int index = 0; index < parameters.size(); index++) arguments[index + 1] = parameters.get(index);
            constructor.setAccessible(true);
            value = type.cast(constructor.newInstance(arguments));
            return;
        }
        throw new NoSuchMethodException("No constructor of " + type.getName() + " takes a name and " + parameters.size() + " parameters");
    }
}
