/*
 * Flyway Java migration that uppercases each article's name, display name and brand, trimming them
 * and collapsing runs of whitespace. It rewrites only rows where a value changes, all in one
 * batch.
 */
package db.migration;

import java.util.Locale;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V31__Uppercase_article_names extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        // Counts queued updates so the batch runs only when at least one row was added.
        var changed = 0;

        try (
                var select = context.getConnection().createStatement();
                var rows = select.executeQuery("SELECT id, name, display_name, brand FROM articles");
                var update = context.getConnection().prepareStatement(
                        "UPDATE articles SET name = ?, display_name = ?, brand = ? WHERE id = ?")
        ) {
            while (rows.next()) {
                var name = rows.getString("name");
                var displayName = rows.getString("display_name");
                var brand = rows.getString("brand");

                var capsName = shout(name);
                var capsDisplayName = shout(displayName);
                var capsBrand = shout(brand);

                // Rows that are already normalized are skipped: "ACME" is not queued, while " acme
                // co" becomes "ACME CO" and is.
                if (same(name, capsName) && same(displayName, capsDisplayName) && same(brand, capsBrand)) {
                    continue;
                }

                update.setString(1, capsName);
                update.setString(2, capsDisplayName);
                update.setString(3, capsBrand);
                // The id is read as an object, so its column type passes through unchanged.
                update.setObject(4, rows.getObject("id"));
                update.addBatch();
                changed++;
            }

            if (changed > 0) {
                update.executeBatch();
            }
        }
    }

    private static String shout(String text) {
        // Null and blank values come back as they are, so "  " is not trimmed to "".
        if (text == null || text.isBlank()) {
            return text;
        }

        return text.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static boolean same(String one, String other) {
        // Two nulls count as equal.
        return one == null ? other == null : one.equals(other);
    }
}
