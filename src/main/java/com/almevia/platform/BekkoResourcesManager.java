/*
 * Resolves resource ids from their names at run time through Resources.getIdentifier in the app's
 * own package, then uses them to find views and read EditText text inside a dialog.
 */
package com.almevia.platform;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * 按名称查找应用包内的资源
 */
public class BekkoResourcesManager {
    private static int getId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        return getId(context, name, "style");
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static View getDialogViewTypeId(Context context, Dialog dialog, String name) {
        return dialog.findViewById(getId(context, name, "id"));
    }

    public static String getDialogEditText(Context context, Dialog dialog, String name) {
        // The named view must exist and be an EditText; otherwise the cast or the call fails.
        return ((EditText) getDialogViewTypeId(context, dialog, name)).getText().toString();
    }
}
