// Part of the host stand-in: reads what NeoForge's loader reads from the mods' META-INF/neoforge.mods.toml.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ModsToml {
    static final String PATH = "META-INF/neoforge.mods.toml";

    private ModsToml() {
    }

    /** The values of every line key = "value" in each mods.toml on the class path. */
    static List<String> values(String key) throws IOException {
        // Only double-quoted values match. NeoForge parses the file as TOML.
        Pattern line = Pattern.compile("^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE);
        List<String> values = new ArrayList<>();
        for (URL url : Collections.list(ModsToml.class.getClassLoader().getResources(PATH))) {
            try (InputStream in = url.openStream()) {
                Matcher matcher = line.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) values.add(matcher.group(1));
            }
        }
        return values;
    }
}
