/*
 * Stand-in for the support library's AppCompatResources, which no registry here serves: colour
 * lists resolve through the framework's Context.getColorStateList.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
    public static ColorStateList getColorStateList(Context context, int resId) {
        // Needs API 23, unlike AppCompatResources.
        return context.getColorStateList(resId);
    }
}
