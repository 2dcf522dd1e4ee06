package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Fabric Loader: the mods are the fabric.mod.json files on the class path, plus the
 * game, the loader and, when the host installs them, Simple Voice Chat and ModMenu.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<JsonObject> mods = new ArrayList<>();
    private final Set<String> ids = new LinkedHashSet<>(List.of("minecraft", "fabricloader", "fabric-api", "modmenu"));

    private FabricLoader() {
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                    mods.add(mod);
                    ids.add(mod.get("id").getAsString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the mods' fabric.mod.json", e);
        }
        if (Boolean.getBoolean("standin.voicechat")) {
            ids.add("voicechat");
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** {@code standin.configDir}, default run/config. */
    public Path getConfigDir() {
        return Path.of(System.getProperty("standin.configDir", "run/config")).toAbsolutePath();
    }

    public boolean isModLoaded(String id) {
        return ids.contains(id);
    }

    /** The ids of every loaded mod. */
    public Set<String> modIds() {
        return ids;
    }

    /** One instance of each class that the mods name for this entrypoint key, in class path order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    Class<?> c = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                    out.add(type.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Could not create entrypoint " + name, ex);
                }
            }
        }
        return out;
    }
}
