/*
 * A Picasso request handler that takes URIs with the "app-icon" scheme, reads the rest of the URI
 * as a package name, and loads that app's icon bitmap through Utils with the package manager.
 */
package com.telderen.app_organizer.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.telderen.app_organizer.Utils;

public class AppIconRequestHandler extends RequestHandler
{
    public static final String SCHEME_APP_ICON = "app-icon";

    private PackageManager mPackageManager;

    public AppIconRequestHandler(Context context)
    {
        mPackageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data)
    {
        return SCHEME_APP_ICON.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy)
    {
        // For example, "app-icon:com.example.app" becomes "com.example.app"; replace removes every
        // match of "app-icon:", not only the leading one.
        String packageName = request.uri.toString().replace(SCHEME_APP_ICON + ":", "");
        Bitmap icon = Utils.getAppIcon(mPackageManager, packageName);
        // The bitmap is reported to Picasso as loaded from disk.
        return new Result(icon, Picasso.LoadedFrom.DISK);
    }
}
