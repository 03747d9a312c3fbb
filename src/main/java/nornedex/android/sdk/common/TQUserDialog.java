package nornedex.android.sdk.common;

import android.content.Context;

/**
 * This is the interface TQ uses to show a dialog to the user with a button to show the settings application.
 */
public interface TQUserDialog {
    /**
     * Called by TQ when it wants to show a dialog with a button which opens the settings application.
     *
     * @param context The Context the TQUserDialog class should use to show the dialog.
     * @param message A String describing how to open the settings. Can show it as is directly to the user.
     * @param errorID Integer encoding a particular error to show to the user.
     */
    void showSettingsDialog (Context context, String message, int errorID);
}
