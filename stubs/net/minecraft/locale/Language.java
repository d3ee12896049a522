// Stand-in for Minecraft's Language (the game is the host, not served here): the loaded mods'
// assets/<mod id>/lang/en_us.json, read from the classpath.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Map<String, String> ENTRIES = new ConcurrentHashMap<>();

    private Language() {
    }

    public static void loadMod(String modId) {
        String resource = "/assets/" + modId + "/lang/en_us.json";
        try (InputStream in = Language.class.getResourceAsStream(resource)) {
            // Only en_us is ever read, whatever language is chosen, and a mod without that file
            // adds nothing here instead of failing.
            if (in == null) return;
            Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() { }.getType());
            ENTRIES.putAll(entries);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getOrDefault(String key) {
        return ENTRIES.getOrDefault(key, key);
    }
}
