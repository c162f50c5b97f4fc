/*
 * Turns the stored badge position and size preferences into the pixel offsets and side length that
 * place the SOS badge at a corner or side of the screen. Positions are two-digit codes: the tens
 * digit is the row (1 top, 2 middle, 3 bottom) and the units digit the column (1 left, 2 right);
 * any other code lands at the top-left margin. getX and getY both subtract the side from
 * getDimension, so right and bottom placements keep the whole badge on screen.
 */
package com.miverel.neoprotect.pti;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.miverel.neoprotect.app.Preferences;

public class BadgeSosCoordinates {

    private static final int MARGIN = 8;

    public static int getX(Context context) {
        int dimension = getDimension(context);
        // left
        if ((Preferences.getPositionBadgeSos(context) == 11) ||
                (Preferences.getPositionBadgeSos(context) == 21) ||
                (Preferences.getPositionBadgeSos(context) == 31)) {
            return MARGIN;
        }
        // right
        else if ((Preferences.getPositionBadgeSos(context) == 12) ||
                (Preferences.getPositionBadgeSos(context) == 22) ||
                (Preferences.getPositionBadgeSos(context) == 32)) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // A 1080 px wide display with a 192 px badge gives 1080 - 192 - 8 = 880.
            return (size.x - dimension - MARGIN);
        }
        // default
        return MARGIN;
    }

    public static int getY(Context context) {
        int dimension = getDimension(context);
        // top left or top right
        if ((Preferences.getPositionBadgeSos(context) == 11) ||
                (Preferences.getPositionBadgeSos(context) == 12)) {
            return MARGIN;
        }
        // middle left or middle right
        else if ((Preferences.getPositionBadgeSos(context) == 21) ||
                (Preferences.getPositionBadgeSos(context) == 22)) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // A 1920 px tall display with a 192 px badge gives (1920 - 192) / 2 = 864, centring it
            // vertically.
            return (size.y - dimension) / 2;
        }
        // bottom left or bottom right
        else if ((Preferences.getPositionBadgeSos(context) == 31) ||
                (Preferences.getPositionBadgeSos(context) == 32)) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The bottom gap is four margins, 32 px, instead of one.
            return (size.y - dimension - MARGIN*4);
        }
        // default
        return MARGIN;
    }

    /**
     * Scales the launcher's large icon size by 1.5, 2 or 2.5 for size preferences 0, 1 and 2; a 96
     * px icon gives 144, 192 or 240. Any other preference, or no activity manager, gives 100.
     */
    public static int getDimension(Context context) {
        int size = Preferences.getSizeBadgeSos(context);
        int dimension;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return 100;
        if (size == 0)
            dimension = (int) (activityManager.getLauncherLargeIconSize() * 1.5);
        else if (size == 1)
            dimension = activityManager.getLauncherLargeIconSize() * 2;
        else if (size == 2)
            dimension = (int) (activityManager.getLauncherLargeIconSize() * 2.5);
        else
            return 100;
        return dimension;
    }

}
