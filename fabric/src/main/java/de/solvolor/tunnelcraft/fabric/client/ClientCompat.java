/*
 * Reaches client toast and profile APIs through reflection, so calls resolve to whichever accessor
 * names the running game exposes. systemToast gets the toast manager from toastComponent. It then
 * scans SystemToast's public methods for a four-argument add whose last three parameters match and
 * whose first accepts that manager. profileId tries id, then getId. The shared invoke helper turns
 * a lookup failure, a call failure or a result of the wrong type into null.
 */
package de.solvolor.tunnelcraft.fabric.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

public final class ClientCompat {
    private ClientCompat() {
    }

    public static void systemToast(Minecraft minecraft, SystemToast.SystemToastId id, Component title, Component body) {
        Object toasts = toastComponent(minecraft);
        // Matching on parameter types, not a fixed signature, lets the first parameter be whatever
        // class the manager has. The first matching overload is called once and the method
        // returns.
        for (java.lang.reflect.Method method : SystemToast.class.getMethods()) {
            if (!"add".equals(method.getName()) || method.getParameterCount() != 4) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[1] != SystemToast.SystemToastId.class
                    || parameters[2] != Component.class
                    || parameters[3] != Component.class
                    || !parameters[0].isInstance(toasts)) {
                continue;
            }
            try {
                // The receiver is null, so this call can only succeed for a static add.
                method.invoke(null, toasts, id, title, body);
                return;
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to show Minecraft system toast", exception);
            }
        }
        throw new IllegalStateException("Unable to find Minecraft system toast API");
    }

    private static Object toastComponent(Minecraft minecraft) {
        // getToastManager is tried before getToasts. If neither returns an object, the caller gets
        // an IllegalStateException instead of a null.
        Object toasts = invoke(minecraft, "getToastManager", Object.class);
        if (toasts != null) {
            return toasts;
        }
        toasts = invoke(minecraft, "getToasts", Object.class);
        if (toasts != null) {
            return toasts;
        }
        throw new IllegalStateException("Unable to access Minecraft toast component");
    }

    /**
     * Returns null for a null profile or when neither accessor yields a UUID.
     */
    public static UUID profileId(Object profile) {
        if (profile == null) {
            return null;
        }
        UUID id = invoke(profile, "id", UUID.class);
        return id != null ? id : invoke(profile, "getId", UUID.class);
    }

    private static <T> T invoke(Object target, String methodName, Class<T> resultType) {
        try {
            // getMethod finds only public methods, inherited ones included, that take no
            // arguments.
            java.lang.reflect.Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return resultType.isInstance(value) ? resultType.cast(value) : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }
}
