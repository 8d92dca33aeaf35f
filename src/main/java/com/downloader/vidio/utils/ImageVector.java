/*
 * Loads a drawable resource with the context's theme: through VectorDrawableCompat before
 * Lollipop, where the platform cannot inflate vector drawables, and through Resources.getDrawable
 * with a theme from Lollipop on.
 */
package com.downloader.vidio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class ImageVector {

    public Drawable getDrawable(Context context, Resources res, int icon) {
        Drawable drawable = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = VectorDrawableCompat.create(res, icon, context.getTheme());
        } else {
            drawable = res.getDrawable(icon, context.getTheme());
        }

        return drawable;
    }

}
