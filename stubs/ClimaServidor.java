/*
 * Stand-in for Open-Meteo's forecast API, which can't be reached here. It answers
 * GET /v1/forecast?latitude=..&longitude=..&current=temperature_2m,wind_speed_10m in the service's
 * JSON shape, with the temperature (°C) and wind (km/h) given on its command line, on 127.0.0.1.
 * Start: java stubs/ClimaServidor.java TEMPERATURA VIENTO [PUERTO]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

public class ClimaServidor {

    public static void main(String[] args) throws Exception {
        Map<String, String> valores = new HashMap<>();
        valores.put("temperature_2m", args[0]);
        valores.put("wind_speed_10m", args[1]);
        Map<String, String> unidades = Map.of("temperature_2m", "°C", "wind_speed_10m", "km/h");
        int puerto = args.length > 2 ? Integer.parseInt(args[2]) : 8090;

        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/v1/forecast", x -> {
            Map<String, String> q = new HashMap<>();
            String consulta = x.getRequestURI().getQuery();
            for (String par : consulta == null ? new String[0] : consulta.split("&")) {
                String[] kv = par.split("=", 2);
                q.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            int codigo = 200;
            String cuerpo;
            try {
                // The reply carries the command-line values whatever latitude and longitude are
                // requested, unlike Open-Meteo, which reports the current weather at that place.
                double lat = Double.parseDouble(q.get("latitude"));
                double lon = Double.parseDouble(q.get("longitude"));
                StringBuilder u = new StringBuilder("\"time\":\"iso8601\",\"interval\":\"seconds\"");
                StringBuilder c = new StringBuilder("\"time\":\"" + LocalDateTime.now(ZoneOffset.UTC)
                        .truncatedTo(ChronoUnit.MINUTES) + "\",\"interval\":900");
                for (String v : q.getOrDefault("current", "").split(",")) {
                    if (!valores.containsKey(v)) continue;
                    u.append(",\"").append(v).append("\":\"").append(unidades.get(v)).append('"');
                    c.append(",\"").append(v).append("\":").append(valores.get(v));
                }
                cuerpo = "{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"timezone\":\"GMT\","
                        + "\"current_units\":{" + u + "},\"current\":{" + c + "}}";
            } catch (NullPointerException | NumberFormatException e) {
                codigo = 400;
                cuerpo = "{\"error\":true,\"reason\":\"latitude and longitude are required numbers\"}";
            }
            byte[] datos = cuerpo.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            x.sendResponseHeaders(codigo, datos.length);
            try (OutputStream o = x.getResponseBody()) { o.write(datos); }
        });
        servidor.start();
        System.out.println("Clima en http://127.0.0.1:" + puerto + "/v1/forecast");
    }
}
