/*
 * Prints a message's non-static, non-null public fields by reflection, recursing into ProtoMessage
 * values with two more spaces of indent.
 */
package util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

/**
 * Stand-in for protobuf-javanano's MessageNanoPrinter.print (private there): prints the public
 * instance fields of a message as "name: value" lines; a nested message as "name <...>".
 */
public final class MapUtils {
    public static void printMessage(String name, Object message, StringBuffer indent, StringBuffer out)
            throws IllegalAccessException, InvocationTargetException {
        if (message == null) return;
        boolean nested = name != null;
        if (nested) {
            out.append(indent).append(name).append(" <\n");
            indent.append("  ");
        }
        for (Field field : message.getClass().getFields()) {
            int mod = field.getModifiers();
            Object value = field.get(message);
            if (Modifier.isStatic(mod) || value == null || field.getName().equals("cachedSize")) continue;
            if (field.getType().getName().startsWith("java.") || field.getType().isPrimitive()) {
                out.append(indent).append(field.getName()).append(": ").append(value).append('\n');
            } else if (value instanceof app.measurement.ProtoMessage) {
                printMessage(field.getName(), value, indent, out);
            }
        }
        if (nested) {
            indent.setLength(indent.length() - 2);
            out.append(indent).append(">\n");
        }
    }
}
