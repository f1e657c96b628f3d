/*
 * Builds, on every call, translated labels for a connection's sync direction, its
 * delete-older-than choice and a list of languages. Positions matter: bspDBH stores direction and
 * delete_source as the index of the chosen entry, so delete_source "3" means "Older as 1 day" and
 * the entries must not be reordered.
 */
package org.calvanix.botsyncplus.models;

import org.calvanix.botsyncplus.BotSyncPlus;

public class Constants {

    public static String[] directions() {
        return new String[]{
                BotSyncPlus.t("Upload"),
                BotSyncPlus.t("Download")
        };
    }

    public static String[] deleting() {
        return new String[]{

                BotSyncPlus.t("No delete"),
                BotSyncPlus.t("Older as 1 minute"),
                BotSyncPlus.t("Older as 1 hour"),
                BotSyncPlus.t("Older as 1 day"),
                BotSyncPlus.t("Older as 3 days"),
                BotSyncPlus.t("Older as 1 week"),
                BotSyncPlus.t("Older as 2 weeks"),
                BotSyncPlus.t("Older as 1 month"),
                BotSyncPlus.t("Older as 3 months"),
                BotSyncPlus.t("Older as half year"),
                BotSyncPlus.t("Older as 1 year")
        };
    }

    public static String[] languages() {
        return new String[]{
                BotSyncPlus.t("English"),
                BotSyncPlus.t("Slovak"),
                BotSyncPlus.t("Czech")
        };
    }
}
