/*
 * Fetches XML over HTTP from a base address in the pogoda.server system property, or from a
 * built-in default, and reads it with a pull parser. fetchCity scans the whole city list and keeps
 * entries whose title starts with the query. fetchWeather fills a given Forecast from the fact
 * element of one city's forecast document. Each call opens its own connection and disconnects it
 * in finally, and errors are logged rather than thrown.
 */
package ru.brineria.pogodawife.network;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import ru.brineria.pogodawife.model.City;
import ru.brineria.pogodawife.model.Forecast;

// запросы к погодному сервису (XML); адрес сервиса можно задать свойством pogoda.server
public class HttpQuery {
    private static final String TAG = "HttpQuery";
    private static final String DEFAULT_SERVER = "http://export.yandex.ru";

    // города, название которых начинается с запроса (без учета регистра)
    public ArrayList<City> fetchCity(String queryCity) {
        ArrayList<City> cities = new ArrayList<City>();
        // The query and every title are lowercased, so "сам" matches "Самара" and "Самарканд" but
        // not a title that contains it only further in.
        String query = queryCity.toLowerCase();
        HttpURLConnection connection = null;
        try {
            connection = open("/static/cities.xml");
            XmlPullParser parser = parse(connection.getInputStream());
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("city")) {
                    String id = parser.getAttributeValue(null, "id");
                    String region = parser.getAttributeValue(null, "region");
                    // The attributes are read first because nextText moves the parser to the
                    // element's end tag.
                    String title = parser.nextText();
                    if (title.toLowerCase().startsWith(query)) {
                        City city = new City(id, title);
                        city.setRegionCity(region);
                        cities.add(city);
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "Failed to fetch cities", e);
            // Partial matches are dropped on failure, so the caller gets an empty list both when
            // nothing matched and when the request failed.
            cities.clear();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return cities;
    }

    // текущая погода (fact) города forecast.getCityId()
    public Forecast fetchWeather(Forecast forecast) {
        HttpURLConnection connection = null;
        try {
            connection = open("/weather-ng/forecasts/" + forecast.getCityId() + ".xml");
            XmlPullParser parser = parse(connection.getInputStream());
            // Restricts the three fields to children of fact, so elements with the same names
            // elsewhere in the document are ignored.
            boolean inFact = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && parser.getName().equals("fact")) inFact = false;
                if (event != XmlPullParser.START_TAG) continue;

                String name = parser.getName();
                if (name.equals("fact")) inFact = true;
                else if (inFact && name.equals("temperature")) forecast.setCurrentTemperature(parser.nextText());
                else if (inFact && name.equals("weather_type")) forecast.setWeatherType(parser.nextText());
                else if (inFact && name.equals("image-v3")) forecast.setCloud(parser.nextText());
            }
        } catch (IOException | XmlPullParserException e) {
            // Fields set before the error stay set, and the same Forecast object is returned
            // either way.
            Log.e(TAG, "Failed to fetch weather", e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        return forecast;
    }

    private HttpURLConnection open(String path) throws IOException {
        // The property is read on every call, so changing it at run time redirects the next
        // request. The path must begin with a slash.
        URL url = new URL(System.getProperty("pogoda.server", DEFAULT_SERVER) + path);
        return (HttpURLConnection) url.openConnection();
    }

    private XmlPullParser parse(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        return parser;
    }
}
