// Stands in for Mixin's injection points in the Minecraft stand-in, without transforming any
// class: host code a mod's mixin injects into calls at(...) where the injection would run, and a
// launcher installs the hook that calls the mod's own handlers there. With no hook, nothing runs.
package minecraft.launcher;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Injection {
    /** Calls the handlers injected into target.method, with the arguments and ci last. */
    public interface Hook {
        void inject(Object instance, Class<?> target, String method, CallbackInfo ci, Object... args) throws Exception;
    }

    private static volatile Hook hook;

    private Injection() {
    }

    public static void install(Hook installed) {
        hook = installed;
    }

    /** Runs the installed hook for target.method on instance (null for a static method). */
    public static void at(Object instance, Class<?> target, String method, CallbackInfo ci, Object... args) {
        Hook current = hook;
        if (current == null) {
            return;
        }
        try {
            current.inject(instance, target, method, ci, args);
        } catch (Exception ex) {
            throw new IllegalStateException("Handler at " + target.getSimpleName() + "." + method + " failed", ex);
        }
    }
}
