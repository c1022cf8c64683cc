/*
 * Picks readable names for tapped views, dialog buttons and menu items, falling back step by step
 * to less readable identifiers; dialogName reuses viewName for AlertDialog buttons.
 */
package com.tordenix.rum.android.sdk.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Names of the views, dialogs and menu items that user actions are reported under. */
public final class ViewNameUtil {

    /** A TextView's text, else the content description, else the id's entry name, else the class name. */
    public static String viewName(View view) {
        // Buttons are TextViews too, so a button is named by its label; empty text falls through
        // to the next choice.
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            return ((TextView) view).getText().toString();
        }
        if (!TextUtils.isEmpty(view.getContentDescription())) {
            return view.getContentDescription().toString();
        }
        if (view.getId() != View.NO_ID) {
            try {
                // For an id declared as @+id/submit this returns "submit".
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // a generated id has no entry name
            }
        }
        // Last resort, e.g. "ImageView"; many views can share this name.
        return view.getClass().getSimpleName();
    }

    /** An AlertDialog's button is named like a view; any other dialog as "class_which". */
    public static String dialogName(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog) {
            // getButton gives null when the dialog has no button for which, and then the generic
            // name below is used.
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null) {
                return viewName(button);
            }
        }
        // For example a DatePickerDialog with which -1 gives "DatePickerDialog_-1".
        return dialog.getClass().getSimpleName() + "_" + which;
    }

    /** The item's title, else its id. */
    public static String menuItemName(MenuItem item) {
        if (!TextUtils.isEmpty(item.getTitle())) {
            return item.getTitle().toString();
        }
        return String.valueOf(item.getItemId());
    }
}
