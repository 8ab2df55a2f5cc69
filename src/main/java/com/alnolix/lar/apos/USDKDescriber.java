/*
 * Builds a one-line text of an object for logging, by reflection over its public no-argument
 * getters. Each getter's name without "get" is paired with its value, and byte arrays are shown as
 * hex. A getter that fails adds the cause of its failure in place of a value.
 */
package com.alnolix.lar.apos;

import com.alnolix.lar.larlib.BytesUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Describes a USDK object for the log: its getters and their values. */
public final class USDKDescriber {

    private USDKDescriber() {
    }

    public static String describeObject(Object object) {
        if (object == null) return "null";
        StringBuilder text = new StringBuilder(object.getClass().getSimpleName()).append('{');
        for (Method method : object.getClass().getMethods()) {
            String name = method.getName();
            // Only public, non-static getters that take no arguments; getClass is left out.
            if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                    || !name.startsWith("get") || name.equals("getClass")) continue;
            Object value;
            try {
                value = method.invoke(object);
            } catch (ReflectiveOperationException e) {
                // When the getter throws, the cause is the exception it threw; for an access
                // failure the cause may be null.
                value = e.getCause();
            }
            // A separator goes before every entry except the first, which comes right after '{'.
            if (text.charAt(text.length() - 1) != '{') text.append(", ");
            // getSerial returning "A1" gives "Serial=A1"; a byte[] {0x0A, 0x1B} would show as its
            // hex from bytes2HexString.
            text.append(name.substring(3)).append('=')
                    .append(value instanceof byte[] ? BytesUtil.bytes2HexString((byte[]) value) : value);
        }
        return text.append('}').toString();
    }
}
