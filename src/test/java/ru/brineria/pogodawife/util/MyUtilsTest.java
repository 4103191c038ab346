/*
 * Pins MyUtils' choice of pictures with JUnit 4, where each case splits a code on "_" and compares
 * the drawable returned: sun or moon for the day or night part, precipitation or cloud for the
 * cover and precipitation parts, and one background per calendar month.
 */
package ru.brineria.pogodawife.util;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

import ru.brineria.pogodawife.R;

/** The widget's pictures for a weather image code (as Forecast.getClouds splits it) and a month. */
public class MyUtilsTest {

    @Test
    public void sunByDayMoonByNight() {
        // "skc_d" ends in "d" and gives the sun, while "bkn_-sn_n" ends in "n" and gives the moon.
        // "ovc_+ra" has no day or night part and gives the empty picture.
        assertEquals(R.drawable.sunny, MyUtils.resourseSun("skc_d".split("_")));
        assertEquals(R.drawable.moon, MyUtils.resourseSun("bkn_-sn_n".split("_")));
        assertEquals(R.drawable.empty, MyUtils.resourseSun("ovc_+ra".split("_")));
    }

    @Test
    public void rainOrSnowBeforeClouds() {
        // Precipitation with a "-" prefix expects the lighter rain_min or snow_min picture. A
        // plain or "+" prefix expects the full picture. Precipitation wins over cloud cover.
        assertEquals(R.drawable.rain_min, MyUtils.resourseCloud("bkn_-ra_d".split("_")));
        assertEquals(R.drawable.rain, MyUtils.resourseCloud("ovc_ra".split("_")));
        assertEquals(R.drawable.rain, MyUtils.resourseCloud("ovc_+ra".split("_")));
        assertEquals(R.drawable.snow_min, MyUtils.resourseCloud("bkn_-sn_n".split("_")));
        assertEquals(R.drawable.snow, MyUtils.resourseCloud("ovc_sn_d".split("_")));
        assertEquals(R.drawable.snow, MyUtils.resourseCloud("ovc_+sn".split("_")));
        // Cloud cover alone expects the cloud picture, with or without a day or night part, while
        // clear sky ("skc") expects empty.
        assertEquals(R.drawable.cloud, MyUtils.resourseCloud("bkn_n".split("_")));
        assertEquals(R.drawable.cloud, MyUtils.resourseCloud("ovc".split("_")));
        assertEquals(R.drawable.empty, MyUtils.resourseCloud("skc_d".split("_")));
    }

    @Test
    public void backgroundOfTheMonth() {
        // GregorianCalendar months count from 0, so month 0 is January and gives month1. The days
        // 31, 1 and 11 check that only the month decides.
        assertEquals(R.drawable.month1, MyUtils.resourseSeason(new GregorianCalendar(2026, 0, 31).getTime()));
        assertEquals(R.drawable.month10, MyUtils.resourseSeason(new GregorianCalendar(2026, 9, 1).getTime()));
        assertEquals(R.drawable.month12, MyUtils.resourseSeason(new GregorianCalendar(2026, 11, 11).getTime()));
    }
}
