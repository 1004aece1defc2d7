/*
 * Reaches toast and profile APIs through reflection, so the client code can call methods whose
 * names or signatures differ between Minecraft versions. systemToast gets the toast holder from
 * toastComponent and then picks a matching static add overload. profileId and toastComponent share
 * the null-returning invoke helper.
 */
package de.solvolor.tunnelcraft.neoforge.client;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

public final class ClientCompat {
   private ClientCompat() {
   }

   /**
    * Scans SystemToast's public methods for a four-argument add taking (holder, id, Component,
    * Component). The holder parameter must accept the object actually returned by toastComponent,
    * and the first match is invoked statically. Throws if no overload fits or the call fails.
    */
   public static void systemToast(Minecraft minecraft, SystemToast.SystemToastId id, Component title, Component body) {
      Object toasts = toastComponent(minecraft);

      for(Method method : SystemToast.class.getMethods()) {
         if ("add".equals(method.getName()) && method.getParameterCount() == 4) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[1] == SystemToast.SystemToastId.class && parameters[2] == Component.class && parameters[3] == Component.class && parameters[0].isInstance(toasts)) {
               try {
                  method.invoke(null, toasts, id, title, body);
                  return;
               } catch (ReflectiveOperationException ex) {
                  throw new IllegalStateException("Unable to show Minecraft system toast", ex);
               }
            }
         }
      }

      throw new IllegalStateException("Unable to find Minecraft system toast API");
   }

   private static Object toastComponent(Minecraft minecraft) {
      // getToastManager is tried before getToasts; the first non-null result wins.
      Object toasts = invoke(minecraft, "getToastManager", Object.class);
      if (toasts != null) {
         return toasts;
      } else {
         toasts = invoke(minecraft, "getToasts", Object.class);
         if (toasts != null) {
            return toasts;
         } else {
            throw new IllegalStateException("Unable to access Minecraft toast component");
         }
      }
   }

   /**
    * Tries id() and then getId(), so null means neither accessor returned a UUID.
    */
   public static UUID profileId(Object profile) {
      if (profile == null) {
         return null;
      } else {
         UUID id = invoke(profile, "id", UUID.class);
         return id != null ? id : invoke(profile, "getId", UUID.class);
      }
   }

   /**
    * Missing methods, failed calls and results that aren't resultType all give null, which lets
    * callers chain fallbacks with a null check.
    */
   private static <T> T invoke(Object target, String methodName, Class<T> resultType) {
      try {
         Method method = target.getClass().getMethod(methodName);
         Object value = method.invoke(target);
         return resultType.isInstance(value) ? resultType.cast(value) : null;
      } catch (ReflectiveOperationException ex) {
         return null;
      }
   }
}
