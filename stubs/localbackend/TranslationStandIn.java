// Stand-in for the translation service's sockets (/api/websocket/ws and /api/websocket/auto-translate),
// served by LocalBackend. No speech recognition or translation can be had here, so each socket is
// answered with results computed from the audio it received: the first text frame is the init JSON
// {"sourceLanguage","targetLanguage"}, then binary frames of PCM s16le 16 kHz mono. Every 0.5 s of
// audio it sends {"type":"translation",...} describing the current segment (number, seconds, RMS
// loudness in dBFS) in the source language (originalText) and the target language (translatedText),
// cumulative, with isFinal true at 3 s of audio; then a new segment starts. On the auto-translate
// path the sides alternate: odd segments speak the init source, even ones the init target.
package localbackend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

final class TranslationStandIn extends WebSocketListener {

    private static final int SAMPLE_RATE = 16000;
    private static final int PARTIAL_SAMPLES = SAMPLE_RATE / 2;
    private static final int FINAL_SAMPLES = SAMPLE_RATE * 3;
    private static final Gson GSON = new Gson();

    private final boolean alternateSides;
    private String source;
    private String target;
    private int segment = 1;
    private long samples;
    private double sumSquares;
    // Low byte of a sample split across two frames, or -1.
    private int pendingLow = -1;

    TranslationStandIn(boolean alternateSides) {
        this.alternateSides = alternateSides;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JsonObject init = JsonParser.parseString(text).getAsJsonObject();
            JsonElement s = init.get("sourceLanguage");
            JsonElement t = init.get("targetLanguage");
            if (s != null && t != null && s.isJsonPrimitive() && t.isJsonPrimitive()) {
                source = s.getAsString();
                target = t.getAsString();
                return;
            }
        } catch (RuntimeException ignored) {
            // not JSON: answered as an error below
        }
        webSocket.send(error("初始化消息需要 sourceLanguage 和 targetLanguage"));
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (source == null) {
            webSocket.send(error("请先发送初始化消息"));
            return;
        }
        byte[] b = bytes.toByteArray();
        int i = 0;
        if (pendingLow >= 0 && b.length > 0) {
            add(webSocket, (short) (pendingLow | (b[0] << 8)));
            pendingLow = -1;
            i = 1;
        }
        for (; i + 1 < b.length; i += 2) {
            add(webSocket, (short) ((b[i] & 0xff) | (b[i + 1] << 8)));
        }
        if (i < b.length) {
            pendingLow = b[i] & 0xff;
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    private void add(WebSocket webSocket, short sample) {
        sumSquares += (double) sample * sample;
        samples++;
        if (samples % PARTIAL_SAMPLES != 0) return;
        boolean isFinal = samples >= FINAL_SAMPLES;
        webSocket.send(result(isFinal));
        if (isFinal) {
            segment++;
            samples = 0;
            sumSquares = 0;
        }
    }

    private String result(boolean isFinal) {
        double seconds = samples / (double) SAMPLE_RATE;
        double rms = Math.sqrt(sumSquares / samples);
        long db = Math.round(20 * Math.log10(Math.max(rms, 1.0) / 32768.0));
        boolean reversed = alternateSides && segment % 2 == 0;
        String from = reversed ? target : source;
        String to = reversed ? source : target;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "translation");
        m.put("originalText", describe(from, seconds, db));
        m.put("translatedText", describe(to, seconds, db));
        m.put("isFinal", isFinal);
        m.put("timestamp", Instant.now().toString());
        m.put("status", isFinal ? "final" : "partial");
        m.put("sourceLanguage", from);
        m.put("translatedLanguage", to);
        return GSON.toJson(m);
    }

    private String describe(String language, double seconds, long db) {
        if (language.toLowerCase(Locale.ROOT).startsWith("zh")) {
            return String.format(Locale.ROOT, "[%s] 第%d段 %.1f秒 响度%ddB", language, segment, seconds, db);
        }
        return String.format(Locale.ROOT, "[%s] segment %d %.1f s loudness %d dB", language, segment, seconds, db);
    }

    private static String error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "error");
        m.put("message", message);
        return GSON.toJson(m);
    }
}
