/*
 * Builds system toasts for the running client and hands them to its toast manager; both public
 * methods go through show and differ only in the title's style.
 */
package n01.aerosync.util;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * Game toasts: the title is the translated title key, the text is the detail key translated with
 * the detail as its argument. Error toasts have a red title.
 */
public final class AeroToastUtils {
    private AeroToastUtils() {
    }

    public static void showToast(String titleKey, String detailKey, String detail) {
        show(Component.translatable(titleKey), detailKey, detail);
    }

    public static void showErrorToast(String titleKey, String detailKey, String detail) {
        show(Component.translatable(titleKey).withStyle(ChatFormatting.RED), detailKey, detail);
    }

    private static void show(Component title, String detailKey, String detail) {
        Minecraft.getInstance().getToastManager().addToast(
            new SystemToast(SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, Component.translatable(detailKey, detail)));
    }
}
