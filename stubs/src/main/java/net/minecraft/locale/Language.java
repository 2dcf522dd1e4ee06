package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Minecraft's language table: every {@code assets/NS/lang/CODE.json} on the class path
 * for the chosen code, over en_us, in the namespaces of the loaded mods.
 */
public final class Language {
    private static String code = "";
    private static Map<String, String> table = Map.of();

    private Language() {}

    /** The translation of key in the current game language, or the key itself. */
    public static synchronized String get(String key, String languageCode) {
        if (!languageCode.equals(code)) {
            Map<String, String> t = new HashMap<>();
            for (String c : languageCode.equals("en_us") ? List.of("en_us") : List.of("en_us", languageCode)) {
                for (String ns : net.fabricmc.loader.api.FabricLoader.getInstance().modIds()) {
                    load("assets/" + ns + "/lang/" + c + ".json", t);
                }
            }
            table = t;
            code = languageCode;
        }
        return table.getOrDefault(key, key);
    }

    private static void load(String path, Map<String, String> into) {
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    o.entrySet().forEach(e -> into.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad language file " + path, e);
        }
    }
}
