package com.telderen.app_organizer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;

import com.telderen.app_organizer.ui.R;

public class Utils {

    /**
     * The package's icon as a Bitmap, or the system's default app icon when the package is not
     * installed.
     */
    public static Bitmap getAppIcon(PackageManager pm, String packageName) {
        Drawable icon;
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            icon = pm.getDefaultActivityIcon();
        }
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * The app colour setting, or its default colour when none is stored.
     */
    public static int getAppColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("app_color_preference", context.getResources().getColor(R.color.app_color));
    }

    /**
     * A list item background that shows the app colour when the item is selected or pressed.
     */
    public static Drawable getListItemBackgroundSelector(Context context) {
        int color = getAppColor(context);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }
}
