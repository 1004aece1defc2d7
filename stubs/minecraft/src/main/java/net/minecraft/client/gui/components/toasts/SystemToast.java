// Stand-in for Minecraft's SystemToast: a titled notification.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final SystemToastId id;
    private final Component title;
    private final Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    String describe() {
        return title.getString() + (message == null ? "" : " | " + message.getString());
    }

    /**
     * Only NARRATOR_TOGGLE exists here, whereas Minecraft defines many more toast ids.
     */
    public enum SystemToastId {
        NARRATOR_TOGGLE
    }
}
