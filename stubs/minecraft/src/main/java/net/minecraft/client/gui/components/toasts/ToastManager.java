// Stand-in for Minecraft's ToastManager: each toast added is printed.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
    public void addToast(SystemToast toast) {
        System.out.println("[toast] " + toast.describe());
    }
}
