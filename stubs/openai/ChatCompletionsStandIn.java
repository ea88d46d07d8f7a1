// Stand-in for the OpenAI chat completions server, which can't be reached here. It serves
// POST /v1/chat/completions on 127.0.0.1 and computes its reply from the photos it is sent:
// the share of green and of yellow/brown pixels, the brightness and where the plant looks worst.
// Start it alone with: java stubs/openai/ChatCompletionsStandIn.java [port]
package openai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves POST /v1/chat/completions on the loopback address. handle checks the method and the
 * bearer header, then pulls base64 image data URLs out of the raw body with a regex. Analysis
 * turns those images' pixel colours into a fixed set of labelled lines, adding extra sections when
 * the request text names BUD_QUALITY_SCORE or RISK_LEVEL. Unlike the OpenAI service, no model or
 * prompt shapes the wording.
 */
public class ChatCompletionsStandIn {
    /** The port that src/main/assets/config.properties points at. */
    public static final int PORT = 8789;
    /**
     * Only base64 data URLs are matched, with the slash optionally JSON-escaped; the OpenAI
     * service also accepts http(s) image URLs, which are ignored here.
     */
    private static final Pattern IMAGE_URL = Pattern.compile("data:image\\\\?/[a-z]+;base64,([^\"]*)");
    private static final String[] COLUMNS = {"left", "center", "right"};
    private static final String[] ROWS = {"top", "middle", "bottom"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("OpenAI stand-in listening on http://127.0.0.1:" + port + "/v1");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", ChatCompletionsStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, error("Only POST is served"));
            return;
        }
        // Any non-empty bearer token is accepted, whereas the OpenAI service rejects keys it does
        // not recognise with 401.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            send(exchange, 401, error("You didn't provide an API key."));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<BufferedImage> images = new ArrayList<>();
        Matcher m = IMAGE_URL.matcher(body);
        while (m.find()) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                        Base64.getDecoder().decode(m.group(1).replace("\\/", "/"))));
                if (image != null) images.add(image);
            } catch (IllegalArgumentException | IOException ignored) {
                // not an image: it counts as no photo
            }
        }
        // When no image decodes, the fixed text INVALID_CONTENT: true comes back with status 200,
        // where the OpenAI service would still answer with model-written text.
        String content = images.isEmpty() ? "INVALID_CONTENT: true" : new Analysis(images).reply(body);
        // The reply has a fixed id and lacks the created, model and usage fields that the OpenAI
        // service returns.
        send(exchange, 200, "{\"id\":\"chatcmpl-standin\",\"object\":\"chat.completion\",\"choices\":[{\"index\":0,"
                + "\"message\":{\"role\":\"assistant\",\"content\":" + quote(content) + "},\"finish_reason\":\"stop\"}]}");
    }

    /** What the photos show, read off their pixels. */
    static class Analysis {
        double green, yellow, brightness;
        String worstCell = "";
        double worstCellGreen = 2;

        Analysis(List<BufferedImage> images) {
            long pixels = 0, greenCount = 0, yellowCount = 0;
            double luma = 0;
            for (int i = 0; i < images.size(); i++) {
                BufferedImage image = images.get(i);
                int w = image.getWidth(), h = image.getHeight();
                long[] cellPixels = new long[9], cellGreen = new long[9];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int rgb = image.getRGB(x, y);
                        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                        int cell = (y * 3 / h) * 3 + x * 3 / w;
                        cellPixels[cell]++;
                        pixels++;
                        luma += (0.299 * r + 0.587 * g + 0.114 * b) / 255;
                        if (g > 40 && g > r * 1.1 && g > b * 1.1) {
                            greenCount++;
                            cellGreen[cell]++;
                        } else if (r > 60 && r > b * 1.4 && g > b * 1.1) {
                            yellowCount++;
                        }
                    }
                }
                for (int c = 0; c < 9; c++) {
                    double share = cellPixels[c] == 0 ? 1 : (double) cellGreen[c] / cellPixels[c];
                    if (share < worstCellGreen) {
                        worstCellGreen = share;
                        worstCell = "photo " + (i + 1) + " " + ROWS[c / 3] + "-" + COLUMNS[c % 3]
                                + " (" + "ABC".charAt(c % 3) + (c / 3 + 1) + ")";
                    }
                }
            }
            green = (double) greenCount / pixels;
            yellow = (double) yellowCount / pixels;
            brightness = luma / pixels;
        }

        int healthScore() {
            double plant = green + yellow;
            if (plant < 0.02) return 1;
            return Math.max(1, Math.min(10, (int) Math.round(10 * green / plant)));
        }

        String stage() {
            double plant = green + yellow;
            if (plant > 0 && yellow / plant > 0.25) return "Flowering";
            return plant < 0.15 ? "Seedling" : "Vegetative";
        }

        int harvestWeeks() {
            switch (stage()) {
                case "Seedling": return 12;
                case "Vegetative": return 8;
                default: return Math.max(1, (int) Math.round(6 * (1 - yellow / (green + yellow))));
            }
        }

        String reply(String request) {
            int score = healthScore();
            String stage = stage();
            int temperature = 18 + (int) Math.round(brightness * 12);
            int humidity = 40 + (int) Math.round(green * 40);
            int greenPct = (int) Math.round(green * 100), yellowPct = (int) Math.round(yellow * 100);
            int lightPct = (int) Math.round(brightness * 100);
            int stars = score >= 8 ? 3 : score >= 5 ? 2 : 1;
            int envStars = brightness >= 0.3 && brightness <= 0.8 ? 3 : 2;
            boolean flowering = stage.equals("Flowering");
            String light = brightness < 0.3 ? "dim" : brightness > 0.8 ? "very bright" : "even";
            List<String> recommendations = new ArrayList<>();
            if (yellow > 0.1) recommendations.add("Check pH and feed Cal-Mag against the yellowing");
            if (brightness < 0.3) recommendations.add("Raise light intensity or lower the lamp");
            if (brightness > 0.8) recommendations.add("Raise the lamp to avoid light stress");
            recommendations.add("Inspect the " + worstCell + " area closely");
            recommendations.add("Keep watering and feeding steady");

            StringBuilder sb = new StringBuilder();
            sb.append("HEALTH_SCORE: ").append(score).append('\n');
            sb.append("GROWTH_STAGE: ").append(stage).append('\n');
            sb.append("HARVEST_WEEKS: ").append(harvestWeeks()).append('\n');
            sb.append("TEMPERATURE_C: ").append(temperature).append('\n');
            sb.append("HUMIDITY_PCT: ").append(humidity).append('\n');
            sb.append("OVERALL_STARS: ").append(stars).append('\n');
            sb.append("LEAF_STARS: ").append(stars).append('\n');
            sb.append("ENV_STARS: ").append(envStars).append('\n');
            sb.append("BUD_STARS: ").append(flowering ? stars : 0).append('\n');
            sb.append("LEAF_ANALYSIS: ").append(greenPct).append("% of the photo area is green leaf, ")
                    .append(yellowPct).append("% is yellow or brown").append(yellow > 0.1 ? ", a sign of yellowing" : "").append('\n');
            sb.append("BUD_ANALYSIS: ").append(flowering ? "Buds are forming; " + yellowPct + "% of the area shows pistils or ripening colour"
                    : "No buds visible yet; cannot be assessed").append('\n');
            sb.append("ENVIRONMENT_ANALYSIS: Average brightness ").append(lightPct).append("%, ").append(light).append(" light").append('\n');
            sb.append("SCORE_REASONING: ").append(score < 10 ? (10 - score) + " points deducted: " + yellowPct
                    + "% of the plant area is discoloured" : "No visible problems").append('\n');
            sb.append("HARVEST_REASONING: Estimated from the ").append(stage.toLowerCase()).append(" stage").append('\n');
            sb.append("RECOMMENDATIONS: ").append(String.join(" | ", recommendations)).append('\n');
            sb.append("LOCATED_FINDINGS: ").append(worstCell).append(": least green (")
                    .append(Math.round(worstCellGreen * 100)).append("% green)");
            if (request.contains("BUD_QUALITY_SCORE")) {
                sb.append("\nBUD_QUALITY_SCORE: ").append(flowering ? score : 1);
                sb.append("\nTRICHOMES: ").append(flowering ? "forming, " + yellowPct + "% ripening colour" : "none visible");
                sb.append("\nMATURITY_INDICATORS: ").append(flowering ? "pistils colouring" : "no pistils yet");
                sb.append("\nDEFECTS: ").append(yellow > 0.1 ? "yellowing leaves near the buds" : "none visible");
                sb.append("\nHARVEST_ADVICE: wait ").append(harvestWeeks() * 7).append(" days");
            }
            if (request.contains("RISK_LEVEL")) {
                sb.append("\nPROBLEM_SUMMARY: ").append(score < 7 ? yellowPct + "% of the plant is discoloured" : "no acute problem visible");
                sb.append("\nLIKELY_CAUSES: ").append(yellow > 0.1 ? "nutrient deficiency or pH drift" : "none");
                sb.append("\nIMMEDIATE_ACTIONS: 1) ").append(recommendations.get(0)).append(" 2) ").append(recommendations.get(1));
                sb.append("\nRISK_LEVEL: ").append(score < 4 ? "high" : score < 7 ? "medium" : "low");
            }
            return sb.toString();
        }
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + quote(message) + ",\"type\":\"invalid_request_error\"}}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
