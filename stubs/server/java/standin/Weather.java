// Stand-in server (stubs/server): the weather of its own stations (data/stations.txt), as the
// outside weather servers would give it: ADDS METARs and TAFs in XML and the METAR history page.
// Observation times fall within the last hour of the clock.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads pipe-separated station and NOTAM lines from a folder into maps keyed by station ID. It
 * picks stations by ID list, by distance from a point, or along a route of stations. It then
 * renders them, with times taken from a UTC clock passed in as now, as ADDS-style METAR or TAF
 * XML, a six-hour METAR history page, or a PilotWeb-style NOTAM page. NOTAM text has its
 * {+n}-style tokens replaced by times counted from the current hour.
 */
public class Weather {
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("ddHHmm");
    static final DateTimeFormatter DAY_HOUR = DateTimeFormatter.ofPattern("ddHH");

    /** One station and its current weather, as a line of stations.txt gives it. */
    public static class Station {
        final String icao, wind, vis, wx, sky, altim, remarks, tafBody;
        final double lat, lon, elevation;
        final int temp, dew;

        Station(String[] f) {
            icao = f[0];
            lat = Double.parseDouble(f[1]);
            lon = Double.parseDouble(f[2]);
            elevation = Double.parseDouble(f[3]);
            wind = f[4];
            vis = f[5];
            wx = f[6];
            sky = f[7];
            temp = Integer.parseInt(f[8]);
            dew = Integer.parseInt(f[9]);
            altim = f[10];
            remarks = f[11];
            tafBody = f[12];
        }

        boolean metric() {
            return altim.startsWith("Q");
        }

        String windDir() {
            return wind.startsWith("VRB") ? "0" : String.valueOf(Integer.parseInt(wind.substring(0, 3)));
        }

        String windSpeed() {
            return String.valueOf(Integer.parseInt(wind.substring(3, 5)));
        }

        String gust() {
            return wind.contains("G") ? wind.substring(wind.indexOf('G') + 1) : "";
        }

        double visibilityMiles() {
            if (vis.equals("CAVOK") || vis.equals("9999")) {
                return metric() ? 6.21 : 10;
            }
            if (metric()) {
                return Integer.parseInt(vis) / 1609.34;
            }
            String[] fraction = vis.split("/");
            return fraction.length == 2 ? Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) : Double.parseDouble(vis);
        }

        double altimeterInHg() {
            int value = Integer.parseInt(altim.substring(1));
            return metric() ? value * 0.02953 : value / 100.0;
        }

        /** The lowest broken, overcast or vertical-visibility layer, in feet; or none. */
        int ceiling() {
            for (String layer : sky.split(" ")) {
                if (layer.startsWith("BKN") || layer.startsWith("OVC") || layer.startsWith("VV")) {
                    return base(layer);
                }
            }
            return Integer.MAX_VALUE;
        }

        String category() {
            int ceiling = ceiling();
            double miles = visibilityMiles();
            if (ceiling < 500 || miles < 1) {
                return "LIFR";
            } else if (ceiling < 1000 || miles < 3) {
                return "IFR";
            } else if (ceiling <= 3000 || miles <= 5) {
                return "MVFR";
            }
            return "VFR";
        }

        ZonedDateTime observed(ZonedDateTime now) {
            ZonedDateTime obs = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(53);
            return obs.isAfter(now) ? obs.minusHours(1) : obs;
        }

        String rawMetar(ZonedDateTime obs) {
            StringBuilder sb = new StringBuilder(icao).append(' ').append(DAY_TIME.format(obs)).append("Z ")
                    .append(wind).append("KT ");
            if (vis.equals("CAVOK")) {
                sb.append("CAVOK ");
            } else {
                sb.append(vis).append(metric() ? " " : "SM ");
                sb.append(wx.isEmpty() ? "" : wx + " ").append(sky).append(' ');
            }
            sb.append(tempGroup(temp)).append('/').append(tempGroup(dew)).append(' ').append(altim);
            return (remarks.isEmpty() ? sb : sb.append(' ').append(remarks)).toString();
        }

        ZonedDateTime tafIssued(ZonedDateTime now) {
            return now.truncatedTo(ChronoUnit.HOURS).minusMinutes(40);
        }

        /** The TAF, its FM+n hours and +a/+b periods counted from the start of its validity. */
        String rawTaf(ZonedDateTime now) {
            ZonedDateTime issued = tafIssued(now);
            ZonedDateTime from = issued.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            StringBuilder sb = new StringBuilder("TAF ").append(icao).append(' ').append(DAY_TIME.format(issued)).append("Z ")
                    .append(DAY_HOUR.format(from)).append('/').append(DAY_HOUR.format(from.plusHours(24)));
            for (String group : tafBody.split(" ")) {
                sb.append(' ');
                if (group.startsWith("FM+")) {
                    sb.append("FM").append(DAY_HOUR.format(from.plusHours(Integer.parseInt(group.substring(3))))).append("00");
                } else if (group.matches("\\+\\d+/\\+\\d+")) {
                    String[] hours = group.substring(1).split("/\\+");
                    sb.append(DAY_HOUR.format(from.plusHours(Integer.parseInt(hours[0])))).append('/')
                            .append(DAY_HOUR.format(from.plusHours(Integer.parseInt(hours[1]))));
                } else {
                    sb.append(group);
                }
            }
            return sb.toString();
        }
    }

    static String tempGroup(int celsius) {
        return (celsius < 0 ? "M" : "") + String.format("%02d", Math.abs(celsius));
    }

    static int base(String layer) {
        String digits = layer.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits) * 100;
    }

    final Map<String, Station> stations = new LinkedHashMap<String, Station>();
    final Map<String, List<String>> notams = new LinkedHashMap<String, List<String>>();

    Weather(Path folder) throws IOException {
        for (String[] f : lines(folder.resolve("stations.txt"))) {
            stations.put(f[0], new Station(f));
        }
        for (String[] f : lines(folder.resolve("notams.txt"))) {
            notams.computeIfAbsent(f[0], k -> new ArrayList<String>()).add(f[1].replace("\\n", "\n"));
        }
    }

    private static List<String[]> lines(Path file) throws IOException {
        List<String[]> found = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                found.add(line.split("\\|", -1));
            }
        }
        return found;
    }

    /** The known stations among the IDs, in any case, in the order asked. */
    List<Station> select(String ids) {
        List<Station> found = new ArrayList<Station>();
        for (String id : ids.split("[,\\s]+")) {
            Station station = stations.get(id.trim().toUpperCase(Locale.ROOT));
            if (station != null && !found.contains(station)) {
                found.add(station);
            }
        }
        return found;
    }

    /** Statute miles between two points, on a plane tangent at their middle latitude. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double x = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)) * 69.17;
        double y = (lat2 - lat1) * 69.17;
        return Math.hypot(x, y);
    }

    /** The stations within the distance of a point. */
    List<Station> near(double lat, double lon, double distance) {
        List<Station> found = new ArrayList<Station>();
        for (Station station : stations.values()) {
            if (miles(lat, lon, station.lat, station.lon) <= distance) {
                found.add(station);
            }
        }
        return found;
    }

    /** ADDS flightPath "miles;A;B;...": the stations within the miles of the path, in its order. */
    List<Station> alongPath(String path) {
        String[] parts = path.split(";");
        double distance = Double.parseDouble(parts[0]);
        List<Station> points = select(String.join(",", java.util.Arrays.copyOfRange(parts, 1, parts.length)));
        final Map<Station, Double> progress = new LinkedHashMap<Station, Double>();
        for (int leg = 0; leg + 1 < points.size(); leg++) {
            Station a = points.get(leg), b = points.get(leg + 1);
            double scale = Math.cos(Math.toRadians((a.lat + b.lat) / 2));
            double dx = (b.lon - a.lon) * scale, dy = b.lat - a.lat;
            for (Station s : stations.values()) {
                double px = (s.lon - a.lon) * scale, py = s.lat - a.lat;
                double t = Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
                double off = Math.hypot(px - t * dx, py - t * dy) * 69.17;
                if (off <= distance && !progress.containsKey(s)) {
                    progress.put(s, leg + t);
                }
            }
        }
        List<Station> found = new ArrayList<Station>(progress.keySet());
        found.sort((s1, s2) -> Double.compare(progress.get(s1), progress.get(s2)));
        return found;
    }

    private static String response(String source, List<String> items) {
        // request_index and time_taken_ms are always 1 here, and errors and warnings are always
        // empty, whereas ADDS reports the time it took and lists any problems with the request.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response version=\"1.2\">\n")
                .append("<request_index>1</request_index>\n<data_source name=\"").append(source).append("\"/>\n")
                .append("<request type=\"retrieve\"/>\n<errors/>\n<warnings/>\n<time_taken_ms>1</time_taken_ms>\n")
                .append("<data num_results=\"").append(items.size()).append("\">\n");
        for (String item : items) {
            sb.append(item);
        }
        return sb.append("</data>\n</response>\n").toString();
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">\n";
    }

    String metarXml(List<Station> list, ZonedDateTime now) {
        List<String> items = new ArrayList<String>();
        for (Station s : list) {
            ZonedDateTime obs = s.observed(now);
            StringBuilder sb = new StringBuilder("<METAR>\n").append(element("raw_text", s.rawMetar(obs)))
                    .append(element("station_id", s.icao)).append(element("observation_time", ISO.format(obs)))
                    .append(element("latitude", s.lat)).append(element("longitude", s.lon))
                    .append(element("temp_c", (double) s.temp)).append(element("dewpoint_c", (double) s.dew))
                    .append(element("wind_dir_degrees", s.windDir())).append(element("wind_speed_kt", s.windSpeed()));
            if (!s.gust().isEmpty()) {
                sb.append(element("wind_gust_kt", s.gust()));
            }
            sb.append(element("visibility_statute_mi", String.format(Locale.ROOT, "%.2f", s.visibilityMiles())))
                    .append(element("altim_in_hg", String.format(Locale.ROOT, "%.2f", s.altimeterInHg())));
            if (!s.wx.isEmpty()) {
                sb.append(element("wx_string", s.wx));
            }
            for (String layer : s.sky.split(" ")) {
                if (layer.startsWith("VV")) {
                    sb.append("<sky_condition sky_cover=\"OVX\" cloud_base_ft_agl=\"0\"/>\n");
                } else if (layer.length() <= 5) {
                    sb.append("<sky_condition sky_cover=\"").append(layer).append("\"/>\n");
                } else {
                    sb.append("<sky_condition sky_cover=\"").append(layer, 0, 3).append("\" cloud_base_ft_agl=\"")
                            .append(base(layer)).append("\"/>\n");
                }
            }
            sb.append(element("flight_category", s.category()));
            if (s.sky.startsWith("VV")) {
                sb.append(element("vert_vis_ft", base(s.sky)));
            }
            items.add(sb.append(element("metar_type", "METAR")).append(element("elevation_m", s.elevation)).append("</METAR>\n").toString());
        }
        return response("metars", items);
    }

    String tafXml(List<Station> list, ZonedDateTime now) {
        List<String> items = new ArrayList<String>();
        for (Station s : list) {
            if (s.tafBody.isEmpty()) {
                continue;
            }
            ZonedDateTime issued = s.tafIssued(now);
            ZonedDateTime from = issued.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            String first = s.tafBody.split(" ")[0];
            // Each TAF here has a single forecast element spanning the whole 24-hour validity,
            // holding only the wind of the body's first group; ADDS gives one forecast element per
            // change period, with its visibility, weather and clouds as well.
            items.add(new StringBuilder("<TAF>\n").append(element("raw_text", s.rawTaf(now))).append(element("station_id", s.icao))
                    .append(element("issue_time", ISO.format(issued))).append(element("bulletin_time", ISO.format(issued)))
                    .append(element("valid_time_from", ISO.format(from))).append(element("valid_time_to", ISO.format(from.plusHours(24))))
                    .append(element("latitude", s.lat)).append(element("longitude", s.lon)).append(element("elevation_m", s.elevation))
                    .append("<forecast>\n").append(element("fcst_time_from", ISO.format(from)))
                    .append(element("fcst_time_to", ISO.format(from.plusHours(24))))
                    .append(element("wind_dir_degrees", first.startsWith("VRB") ? "0" : first.substring(0, 3)))
                    .append(element("wind_speed_kt", Integer.parseInt(first.substring(3, 5))))
                    .append("</forecast>\n</TAF>\n").toString());
        }
        return response("tafs", items);
    }

    /** The ADDS METAR page for one station: its reports of the past 6 hours, newest first. */
    String historyHtml(List<Station> list, ZonedDateTime now) {
        StringBuilder sb = new StringBuilder("<HTML><HEAD><TITLE>ADDS - METARs</TITLE></HEAD><BODY>\n");
        for (Station s : list) {
            ZonedDateTime obs = s.observed(now);
            // The six reports are the same observation stepped back one hour at a time, so only
            // their times differ, unlike the real page, which shows what was actually reported in
            // each hour.
            for (int hour = 0; hour < 6; hour++) {
                sb.append("<FONT FACE=\"Monospace,Courier\">").append(s.rawMetar(obs.minusHours(hour))).append("</FONT><BR>\n");
            }
        }
        return sb.append("</BODY></HTML>\n").toString();
    }

    /** The NOTAMs of the asked airports that have any, on a page laid out as FAA PilotWeb's. */
    String pilotWebHtml(String ids, ZonedDateTime now) {
        StringBuilder sb = new StringBuilder("<html><body>\n<div>Data Current as of: <span id=\"alertFont\">")
                .append(DateTimeFormatter.ofPattern("dd MMM yyyy HHmm'Z'", Locale.ROOT).format(now)).append("</span></div>\n");
        for (Station s : select(ids)) {
            if (!notams.containsKey(s.icao)) {
                continue;
            }
            sb.append("<div>\n <div>\n  <div>\n   <span id=\"").append(s.icao).append("\">").append(s.icao)
                    .append("</span></div></div>\n <div>\n");
            for (String notam : notams.get(s.icao)) {
                sb.append("  <div><pre>").append(dates(notam, now)).append("</pre></div>\n");
            }
            sb.append(" </div></div>\n");
        }
        return sb.append("</body></html>\n").toString();
    }

    /** {+n}, {L+n}, {C+n} and {I+n}: the time n hours from now as yyMMddHHmm, yyyyMMddHHmm, "dd MMM yyyy HH:mm:ss" and ISO. */
    static String dates(String text, ZonedDateTime now) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{([LCI]?)([+-]\\d+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            ZonedDateTime at = now.truncatedTo(ChronoUnit.HOURS).plusHours(Integer.parseInt(m.group(2)));
            String pattern = m.group(1).equals("L") ? "yyyyMMddHHmm" : m.group(1).equals("C") ? "dd MMM yyyy HH:mm:ss"
                    : m.group(1).equals("I") ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyMMddHHmm";
            m.appendReplacement(sb, DateTimeFormatter.ofPattern(pattern, Locale.ROOT).format(at));
        }
        return m.appendTail(sb).toString();
    }

    static ZonedDateTime now() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }
}
