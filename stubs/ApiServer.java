import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company's server, which can't be had here; runs with the JDK alone:
 * java stubs/ApiServer.java
 * It listens where BuildConfig.API_URL points (localhost:8080) and takes the app's upload at
 * /api/location/save-all: with no token in the Authorization header it answers 401; else it keeps
 * the fixes received for each employee, prints them and answers 200.
 */
public class ApiServer {
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> received = new TreeMap<>();
        Pattern fix = Pattern.compile("\\{[^}]*\"employeeId\":(\\d+)[^}]*}");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/api/location/save-all", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            int status = 401;
            if (auth != null && auth.matches("Bearer +\\S+")) {
                Matcher fixes = fix.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (received) {
                    while (fixes.find()) {
                        received.computeIfAbsent(fixes.group(1), employee -> new ArrayList<>()).add(fixes.group());
                    }
                    received.forEach((employee, list) -> System.out.println("employee " + employee + ": " + list));
                }
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + server.getAddress());
    }
}
