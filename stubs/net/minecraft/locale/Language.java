// Stand-in for the game (Minecraft 1.21): language table read from the en_us.json on the classpath, written from the mod's callers.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    public static final String LANG_FILE = "/assets/integrateddynamics/lang/en_us.json";
    private static Language instance;

    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = table;
    }

    /**
     * Reads the mod's own table once, rather than the game's installed language.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(load());
        }
        return instance;
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        try (InputStream in = Language.class.getResourceAsStream(LANG_FILE)) {
            if (in != null) {
                JsonObject json = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                if (json != null) {
                    json.entrySet().forEach(e -> {
                        if (e.getValue().isJsonPrimitive()) {
                            table.put(e.getKey(), e.getValue().getAsString());
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A missing or broken file leaves the table empty, so keys show as themselves.
        }
        return table;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String defaultValue) {
        return table.getOrDefault(key, defaultValue);
    }

    /**
     * Styles are dropped, keeping only the plain string, unlike the game's visual order.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return new FormattedCharSequence(text.getString());
    }
}
