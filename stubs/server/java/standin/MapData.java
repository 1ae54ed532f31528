// Stand-in server (stubs/server): what the station map fetches. The ADDS METAR and TAF cache
// files (gzip CSV, built from the stations' weather), the GeoJSON weather layers of
// data/layers.txt selected by what is asked, PIREP icons, the radar frame list (eight frames ending
// now), the infrared satellite product time, and translucent 256 by 256 tiles for the layers.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class MapData {
    static final List<String> TILE_HOSTS = Arrays.asList("ridgewms.srh.noaa.gov", "mesonet.agron.iastate.edu",
            "mesonet1.agron.iastate.edu", "mesonet2.agron.iastate.edu", "mesonet3.agron.iastate.edu",
            "tile.openweathermap.org", "realearth.ssec.wisc.edu");
    static final String METAR_COLUMNS = "raw_text,station_id,observation_time,latitude,longitude,temp_c,dewpoint_c,"
            + "wind_dir_degrees,wind_speed_kt,wind_gust_kt,visibility_statute_mi,altim_in_hg,sea_level_pressure_mb,"
            + "corrected,auto,auto_station,maintenance_indicator_on,no_signal,lightning_sensor_off,freezing_rain_sensor_off,"
            + "present_weather_sensor_off,wx_string,sky_cover,cloud_base_ft_agl,sky_cover,cloud_base_ft_agl,sky_cover,"
            + "cloud_base_ft_agl,sky_cover,cloud_base_ft_agl,flight_category,three_hr_pressure_tendency_mb,maxT_c,minT_c,"
            + "maxT24hr_c,minT24hr_c,precip_in,pcp3hr_in,pcp6hr_in,pcp24hr_in,snow_in,vert_vis_ft,metar_type,elevation_m";
    static final String TAF_GROUP = ",fcst_time_from,fcst_time_to,change_indicator,time_becoming,probability,"
            + "wind_dir_degrees,wind_speed_kt,wind_gust_kt,wind_shear_hgt_ft_agl,wind_shear_dir_degrees,wind_shear_speed_kt,"
            + "visibility_statute_mi,altim_in_hg,vert_vis_ft,wx_string,not_decoded,sky_cover,cloud_base_ft_agl,cloud_type,"
            + "sky_cover,cloud_base_ft_agl,cloud_type,sky_cover,cloud_base_ft_agl,cloud_type,turbulence_intensity,"
            + "turbulence_min_alt_ft_agl,turbulence_max_alt_ft_agl,icing_intensity,icing_min_alt_ft_agl,icing_max_alt_ft_agl,"
            + "valid_time,sfc_temp_c,max_temp_c,min_temp_c";

    private final Weather weather;
    private final List<String[]> layers = new ArrayList<String[]>();

    MapData(Weather weather, Path layerFile) throws IOException {
        this.weather = weather;
        for (String line : Files.readAllLines(layerFile, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                layers.add(line.split("\\|"));
            }
        }
    }

    static byte[] gzip(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * The query time is always "3 ms" here, whereas the ADDS data server reports the time each
     * query actually took.
     */
    private static String preamble(String source, int results) {
        return "No errors\nNo warnings\n3 ms\ndata source=" + source + "\n" + results + " results\n";
    }

    /** metars.cache.csv: one row a station, its sky layers in columns 22 to 29. */
    byte[] metarsCsv(ZonedDateTime now) {
        StringBuilder sb = new StringBuilder(preamble("metars", weather.stations.size())).append(METAR_COLUMNS).append('\n');
        for (Weather.Station s : weather.stations.values()) {
            ZonedDateTime obs = s.observed(now);
            String[] row = new String[44];
            Arrays.fill(row, "");
            row[0] = s.rawMetar(obs);
            row[1] = s.icao;
            row[2] = Weather.ISO.format(obs);
            row[3] = String.valueOf(s.lat);
            row[4] = String.valueOf(s.lon);
            row[5] = String.valueOf((double) s.temp);
            row[6] = String.valueOf((double) s.dew);
            row[7] = s.windDir();
            row[8] = s.windSpeed();
            row[9] = s.gust();
            row[10] = String.format(Locale.ROOT, "%.1f", s.visibilityMiles());
            row[11] = String.format(Locale.ROOT, "%.2f", s.altimeterInHg());
            row[21] = s.wx;
            int column = 22;
            for (String layer : s.sky.split(" ")) {
                if (column < 30 && !layer.startsWith("VV")) {
                    row[column++] = layer.substring(0, Math.min(3, layer.length())).replace("CAV", "CAVOK");
                    row[column++] = layer.length() > 5 ? String.valueOf(Weather.base(layer)) : "";
                }
            }
            row[30] = s.category();
            row[41] = s.sky.startsWith("VV") ? String.valueOf(Weather.base(s.sky)) : "";
            row[42] = "METAR";
            row[43] = String.valueOf(s.elevation);
            sb.append(String.join(",", row)).append('\n');
        }
        return gzip(sb.toString());
    }

    /** tafs.cache.csv: one row a TAF, each forecast group 37 columns from column 10 on. */
    byte[] tafsCsv(ZonedDateTime now) {
        List<Weather.Station> withTaf = new ArrayList<Weather.Station>();
        for (Weather.Station s : weather.stations.values()) {
            if (!s.tafBody.isEmpty()) {
                withTaf.add(s);
            }
        }
        StringBuilder sb = new StringBuilder(preamble("tafs", withTaf.size()))
                .append("raw_text,station_id,issue_time,bulletin_time,valid_time_from,valid_time_to,remarks,latitude,longitude,elevation_m")
                .append(String.join("", Collections.nCopies(8, TAF_GROUP))).append('\n');
        for (Weather.Station s : withTaf) {
            // Issue, bulletin and valid times and remarks stay empty here, and each forecast group
            // fills only visibility and up to three sky layers, leaving its times, wind and change
            // indicator empty; ADDS fills these for each TAF.
            List<String> row = new ArrayList<String>(Arrays.asList(s.rawTaf(now), s.icao, "", "", "", "", "",
                    String.valueOf(s.lat), String.valueOf(s.lon), String.valueOf(s.elevation)));
            for (String group : s.rawTaf(now).split(" (?=FM\\d|BECMG|TEMPO|PROB)")) {
                String[] fields = new String[37];
                Arrays.fill(fields, "");
                for (String token : group.split(" ")) {
                    if (token.matches("P?\\d+SM|\\d+/\\dSM")) {
                        fields[11] = token.startsWith("P") ? "6.21" : String.format(Locale.ROOT, "%.2f",
                                token.contains("/") ? 0.5 : Double.parseDouble(token.replace("SM", "")));
                    } else if (token.matches("\\d{4}")) {
                        fields[11] = String.format(Locale.ROOT, "%.2f", Integer.parseInt(token) / 1609.34);
                    } else if (token.matches("(FEW|SCT|BKN|OVC)\\d{3}.*|VV\\d{3}|SKC|NSC|CAVOK")) {
                        int at = fields[16].isEmpty() ? 16 : fields[19].isEmpty() ? 19 : fields[22].isEmpty() ? 22 : 0;
                        if (at > 0) {
                            fields[at] = token.startsWith("VV") ? "OVX" : token.equals("CAVOK") ? "SKC" : token.substring(0, 3);
                            fields[at + 1] = token.length() > 5 ? String.valueOf(Weather.base(token)) : "";
                        }
                    }
                }
                if (group.contains("CAVOK")) {
                    fields[11] = "6.21";
                }
                row.addAll(Arrays.asList(fields));
            }
            sb.append(String.join(",", row)).append('\n');
        }
        return gzip(sb.toString());
    }

    /** A GeoJSON layer: sigmet, isigmet, gairmet, cwa or airep; PIREPs of a type and in a box. */
    String geoJson(String layer, Map<String, String> q, ZonedDateTime now) {
        String type = q.getOrDefault("type", "all");
        double[] box = {-180, -90, 180, 90};
        if (q.containsKey("bbox")) {
            String[] b = q.get("bbox").split(",");
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(b[i]);
            }
        }
        StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        String separator = "";
        for (String[] feature : layers) {
            String[] points = feature[1].split(" ");
            String[] first = points[0].split(",");
            boolean inBox = Double.parseDouble(first[0]) >= box[0] && Double.parseDouble(first[0]) <= box[2]
                    && Double.parseDouble(first[1]) >= box[1] && Double.parseDouble(first[1]) <= box[3];
            boolean ofType = type.equals("all") || type.equals("turb") && feature[2].contains("tbInt1")
                    || type.equals("icing") && feature[2].contains("icgInt1");
            if (!feature[0].equals(layer) || !inBox || !ofType) {
                continue;
            }
            sb.append(separator).append("{\"type\":\"Feature\",\"geometry\":");
            separator = ",";
            if (points.length == 1) {
                sb.append("{\"type\":\"Point\",\"coordinates\":[").append(points[0]).append("]}");
            } else {
                sb.append("{\"type\":\"Polygon\",\"coordinates\":[[");
                for (int i = 0; i < points.length; i++) {
                    sb.append(i > 0 ? ",[" : "[").append(points[i]).append(']');
                }
                sb.append("]]}");
            }
            sb.append(",\"properties\":{");
            String comma = "";
            for (String property : feature[2].split(";")) {
                String[] kv = property.split("=", 2);
                sb.append(comma).append('"').append(kv[0]).append("\":\"").append(Weather.dates(times(kv[1]), now)).append('"');
                comma = ",";
            }
            sb.append("}}");
        }
        return sb.append("]}").toString();
    }

    /** {+n} in a layer value as an ISO time: {I+n}, which Weather.dates writes as such. */
    private static String times(String value) {
        return value.replaceAll("\\{([+-]\\d+)\\}", "{I$1}");
    }

    /** A PIREP icon: a disc in the colour asked with the code on it. */
    static byte[] icon(String code, String color) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(color.matches("[0-9a-fA-F]{6}") ? color : "000000", 16)));
        g.fillOval(4, 4, 40, 40);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
        g.drawString(code, 8, 28);
        g.dispose();
        return Charts.encode(image, "png");
    }

    /** A translucent tile with its coordinates written on it. */
    static byte[] tile(String label) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 160, 0, 90));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0, 80, 0, 200));
        g.drawString(label, 8, 128);
        g.dispose();
        return Charts.encode(image, "png");
    }

    /** NWS radar frames: eight 5-minute frames ending now, as file names in a JSONP reply. */
    static String radarFrames(ZonedDateTime now) {
        ZonedDateTime last = now.truncatedTo(ChronoUnit.MINUTES).minusMinutes(now.getMinute() % 5);
        StringBuilder sb = new StringBuilder("?({\"files\":[");
        for (int i = 0; i < 8; i++) {
            sb.append(i > 0 ? "," : "").append("\"NAT_N0Q_").append(DateTimeFormatter.ofPattern("yyyyMMddHHmm").format(last.minusMinutes(5 * i))).append(".gif\"");
        }
        return sb.append("]})").toString();
    }

    /** The time of the latest half-hourly infrared image. */
    static String satelliteTime(ZonedDateTime now) {
        ZonedDateTime last = now.truncatedTo(ChronoUnit.MINUTES).minusMinutes(now.getMinute() % 30);
        return "[{\"globalir\":[\"" + DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss").format(last) + "\"]}]";
    }
}
