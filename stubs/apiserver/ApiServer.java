/*
 * Stand-in for the SDK's API server, which cannot be had here. Listens on 127.0.0.1 at the port
 * given on its command line (0 picks a free one).
 *
 * - key_validations: always refuses (HTTP 401, success false): it is a licence server.
 * - transport_mode_predictions: prints the request, one JSON line, and predicts from the features
 *   it is sent. The rule: the mean of the standard deviations of acceleration_x, _y and _z below
 *   CAR_MAX_ACCELERATION_STD (m/s^2) is a smooth ride, "car"; at or above it, "non-car". Without
 *   acceleration features the prediction is empty.
 * - every other path is an event: it answers success and prints the event, one JSON line each.
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ApiServer {

    public static final double CAR_MAX_ACCELERATION_STD = 1.5;

    private final HttpServer mServer;
    private final PrintStream mOut;

    public ApiServer(int port, PrintStream out) throws IOException {
        mOut = out;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/key_validations")) {
            answer(exchange, 401, "{\"success\":false,\"message\":\"invalid key\"}");
        } else if (path.endsWith("/transport_mode_predictions")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject()
                    .getAsJsonObject("transport_mode_prediction_request");
            print(body);
            answer(exchange, 200, "{\"success\":true,\"transport_mode_prediction_response\":{\"prediction\":"
                    + predict(request.get("sensor_time_series_features")) + "}}");
        } else {
            print(body);
            answer(exchange, 200, "{\"success\":true}");
        }
    }

    /** One JSON line a request. */
    private void print(String body) {
        synchronized (mOut) {
            mOut.println(JsonParser.parseString(body));
        }
    }

    static String predict(JsonElement features) {
        double sum = 0;
        int count = 0;
        if (features != null && features.isJsonObject()) {
            for (String axis : new String[]{"acceleration_x", "acceleration_y", "acceleration_z"}) {
                JsonElement stats = features.getAsJsonObject().get(axis);
                if (stats != null && stats.isJsonObject() && stats.getAsJsonObject().has("std")
                        && !stats.getAsJsonObject().get("std").isJsonNull()) {
                    sum += stats.getAsJsonObject().get("std").getAsDouble();
                    count++;
                }
            }
        }
        if (count == 0) {
            return "{}";
        }
        boolean car = sum / count < CAR_MAX_ACCELERATION_STD;
        return "{\"car\":" + (car ? 1 : 0) + ",\"non-car\":" + (car ? 0 : 1) + "}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), System.out);
        System.err.println("API server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
