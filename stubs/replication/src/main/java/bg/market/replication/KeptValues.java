// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Merges comma-separated codes so that codes written by a newer version survive a save by this one.
 */
public final class KeptValues {

    private KeptValues() {
    }

    /**
     * The sent codes, then the stored codes that {@code known} does not hold. Codes are trimmed,
     * blanks dropped, compared without regard to case and never repeated; {@code null} when
     * nothing remains.
     */
    public static String codes(String stored, String sent, List<String> known) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String code : split(sent)) {
            result.putIfAbsent(key(code), code);
        }
        List<String> knownKeys = known == null ? List.of() : known.stream().map(KeptValues::key).toList();
        for (String code : split(stored)) {
            if (!knownKeys.contains(key(code))) {
                result.putIfAbsent(key(code), code);
            }
        }
        return result.isEmpty() ? null : String.join(",", result.values());
    }

    private static List<String> split(String codes) {
        List<String> out = new ArrayList<>();
        if (codes != null) {
            for (String code : codes.split(",")) {
                if (!code.isBlank()) {
                    out.add(code.trim());
                }
            }
        }
        return out;
    }

    private static String key(String code) {
        return code.trim().toUpperCase(Locale.ROOT);
    }
}
