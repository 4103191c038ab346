/*
 * Maps a date to one of twelve month backgrounds, and an array of weather code parts to sun and
 * cloud drawables. When no code matches, the empty drawable is returned.
 */
package ru.brineria.pogodawife.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.brineria.pogodawife.R;

// картинки виджета по месяцу и по коду погоды (например "bkn_-ra_d": облачность_осадки_день/ночь)
public class MyUtils {
    private static final int[] MONTHS = {R.drawable.month1, R.drawable.month2, R.drawable.month3,
            R.drawable.month4, R.drawable.month5, R.drawable.month6, R.drawable.month7, R.drawable.month8,
            R.drawable.month9, R.drawable.month10, R.drawable.month11, R.drawable.month12};

    public static int resourseSeason(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, so a March date gives index 2, which is month3.
        return MONTHS[calendar.get(Calendar.MONTH)];
    }

    public static int resourseSun(String[] clouds) {
        List<String> codes = Arrays.asList(clouds);
        if (codes.contains("d")) return R.drawable.sunny;
        if (codes.contains("n")) return R.drawable.moon;
        return R.drawable.empty;
    }

    public static int resourseCloud(String[] clouds) {
        // Codes are matched as whole elements and checked in this order. So {"bkn", "-ra", "d"}
        // yields rain_min rather than cloud, and resourseSun gives sunny for the same array.
        List<String> codes = Arrays.asList(clouds);
        if (codes.contains("-ra")) return R.drawable.rain_min;
        if (codes.contains("ra") || codes.contains("+ra")) return R.drawable.rain;
        if (codes.contains("-sn")) return R.drawable.snow_min;
        if (codes.contains("sn") || codes.contains("+sn")) return R.drawable.snow;
        if (codes.contains("bkn") || codes.contains("ovc")) return R.drawable.cloud;
        return R.drawable.empty;
    }
}
