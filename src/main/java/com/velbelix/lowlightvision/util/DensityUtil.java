/*
 * Converts dp to whole pixels using the system density, truncating: 2 dp at density 2.75 gives 5.
 */
package com.velbelix.lowlightvision.util;

import android.content.res.Resources;

/**
 * 描述：像素与密度的工具类
 */
public class DensityUtil {

    /**
     * 描述：dp转换为px
     */
    public static int dpToPx(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

}
