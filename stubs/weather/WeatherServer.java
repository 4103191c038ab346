// Stand-in for Yandex's weather XML export, which is gone: serves on this machine the cities and
// the current weather of stubs/weather/cities.xml, JDK only.
// Run from the project's root: java stubs/weather/WeatherServer.java PORT (tests call start(0)).
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WeatherServer {
    private static final String CITIES_FILE = "stubs/weather/cities.xml";
    private static final String FORECASTS_PATH = "/weather-ng/forecasts/";

    public static HttpServer start(int port) throws Exception {
        final NodeList cities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(CITIES_FILE)).getElementsByTagName("city");

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/static/cities.xml", exchange -> {
            StringBuilder xml = new StringBuilder("<cities>");
            for (int i = 0; i < cities.getLength(); i++) {
                Element city = (Element) cities.item(i);
                xml.append("<city id=\"").append(escape(city.getAttribute("id")))
                        .append("\" region=\"").append(escape(city.getAttribute("region")))
                        .append("\">").append(escape(city.getTextContent())).append("</city>");
            }
            send(exchange, 200, xml.append("</cities>").toString());
        });
        server.createContext(FORECASTS_PATH, exchange -> {
            String file = exchange.getRequestURI().getPath().substring(FORECASTS_PATH.length());
            for (int i = 0; i < cities.getLength(); i++) {
                Element city = (Element) cities.item(i);
                if (file.equals(city.getAttribute("id") + ".xml")) {
                    // Only the fact element is built, with three fields; the real forecast file
                    // held more.
                    send(exchange, 200, "<forecast><fact>"
                            + "<temperature>" + escape(city.getAttribute("temperature")) + "</temperature>"
                            + "<weather_type>" + escape(city.getAttribute("weather_type")) + "</weather_type>"
                            + "<image-v3>" + escape(city.getAttribute("image")) + "</image-v3>"
                            + "</fact></forecast>");
                    return;
                }
            }
            send(exchange, 404, "<error>no city " + escape(file) + "</error>");
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Weather stand-in on http://localhost:" + server.getAddress().getPort());
    }
}
