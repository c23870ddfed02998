/*
 * Holds a fixed catalogue of product groups as a two-level tree and looks them up by name. ALL
 * lists 12 top-level groups, each followed by its subgroups, for 67 records in all. A subgroup
 * points to its parent by the parent's name, not by id. OLD_DEFAULTS maps lowercase old keys to
 * names found in ALL, so byName can resolve a mapped value; one value, "Цигари", is a subgroup, so
 * isReadyGroup is false for it. byName does a case-insensitive, trimmed linear search, and
 * isReadyGroup builds on it to accept only top-level names; nothing changes after class loading.
 */
package bg.market.product.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Фиксиран списък от групи. Групите от горно ниво са с parent == null;
 * останалите са подгрупи, чийто parent е името на групата от горно ниво.
 */
public final class ReadyGroups {

    /**
     * One group entry. id is parsed from a fixed string literal, so a group has the same UUID on
     * every run. parent is null for a top-level group; otherwise it is the exact name of that
     * group, which byName can resolve back to its record. order is 1-based: 1 to 12 across the
     * top-level groups, and for a subgroup its position within its parent, restarting at 1 for
     * each parent.
     */
    public record Ready(UUID id, String name, String parent, int order) {
        /**
         * Decides the level from parent alone; nothing checks that parent names a record in ALL.
         */
        public boolean isSubgroup() {
            return this.parent != null;
        }
    }

    /**
     * Each top-level group comes directly before its subgroups, which follow in ascending order.
     * List.of gives an unmodifiable list and rejects null elements at class load, but a null
     * parent inside a record is allowed. Because subgroups refer to their parent by name, renaming
     * a top-level group means changing the parent string of each of its subgroups and any matching
     * OLD_DEFAULTS value. Otherwise they point at a name byName no longer finds. Names must also
     * stay unique when case is ignored, since byName returns the first match.
     */
    public static final List<Ready> ALL = List.of(
            // ── Хляб и тестени изделия (3) ───────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000001"), "Хляб и тестени изделия", null, 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000101"), "Хляб и хлебни изделия", "Хляб и тестени изделия", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000102"), "Печива и закуски", "Хляб и тестени изделия", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000103"), "Сладкарски изделия", "Хляб и тестени изделия", 3),

            // ── Мляко, млечни продукти и яйца (8) ───────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000002"), "Мляко, млечни продукти и яйца", null, 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000201"), "Прясно мляко", "Мляко, млечни продукти и яйца", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000202"), "Кисело мляко", "Мляко, млечни продукти и яйца", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000203"), "Сирене", "Мляко, млечни продукти и яйца", 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000204"), "Кашкавал", "Мляко, млечни продукти и яйца", 4),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000205"), "Масло и сметана", "Мляко, млечни продукти и яйца", 5),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000206"), "Млечни напитки и десерти", "Мляко, млечни продукти и яйца", 6),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000207"), "Растителни аналози", "Мляко, млечни продукти и яйца", 7),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000208"), "Яйца", "Мляко, млечни продукти и яйца", 8),

            // ── Месо, колбаси и риба (3) ─────────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000003"), "Месо, колбаси и риба", null, 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000301"), "Месо", "Месо, колбаси и риба", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000302"), "Колбаси", "Месо, колбаси и риба", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000303"), "Риба и морски продукти", "Месо, колбаси и риба", 3),

            // ── Плодове и зеленчуци (3) ──────────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000004"), "Плодове и зеленчуци", null, 4),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000401"), "Плодове", "Плодове и зеленчуци", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000402"), "Зеленчуци", "Плодове и зеленчуци", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000403"), "Сушени плодове", "Плодове и зеленчуци", 3),

            // ── Основни храни (8) ────────────────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000005"), "Основни храни", null, 5),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000501"), "Брашно, ориз и макаронени изделия", "Основни храни", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000502"), "Варива", "Основни храни", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000503"), "Олио и мазнини", "Основни храни", 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000504"), "Захар и сол", "Основни храни", 4),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000505"), "Подправки и сосове", "Основни храни", 5),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000506"), "Консерви", "Основни храни", 6),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000507"), "Зърнени закуски", "Основни храни", 7),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000508"), "Продукти за печене", "Основни храни", 8),

            // ── Сладки и солени изделия (4) ─────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000006"), "Сладки и солени изделия", null, 6),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000601"), "Шоколади и бонбони", "Сладки и солени изделия", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000602"), "Бисквити и вафли", "Сладки и солени изделия", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000603"), "Мед и конфитюри", "Сладки и солени изделия", 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000604"), "Чипс, ядки и семки", "Сладки и солени изделия", 4),

            // ── Готови, замразени и специални храни (5) ─────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000007"), "Готови, замразени и специални храни", null, 7),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000701"), "Готови кулинарни изделия", "Готови, замразени и специални храни", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000702"), "Замразени храни", "Готови, замразени и специални храни", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000703"), "Сладолед", "Готови, замразени и специални храни", 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000704"), "Бебешки и диетични храни", "Готови, замразени и специални храни", 4),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000705"), "Хранителни добавки", "Готови, замразени и специални храни", 5),

            // ── Безалкохолни напитки (5) ─────────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000008"), "Безалкохолни напитки", null, 8),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000801"), "Води", "Безалкохолни напитки", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000802"), "Газирани и негазирани напитки", "Безалкохолни напитки", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000803"), "Сокове и нектари", "Безалкохолни напитки", 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000804"), "Енергийни напитки", "Безалкохолни напитки", 4),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000805"), "Кафе, чай и какао", "Безалкохолни напитки", 5),

            // ── Алкохолни напитки (3) ────────────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000009"), "Алкохолни напитки", null, 9),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000901"), "Бира", "Алкохолни напитки", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000902"), "Вино", "Алкохолни напитки", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000903"), "Ракия и високоалкохолни напитки", "Алкохолни напитки", 3),

            // ── Тютюневи изделия (4) ─────────────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-00000000000a"), "Тютюневи изделия", null, 10),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000a01"), "Цигари", "Тютюневи изделия", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000a02"), "Пури и пурети", "Тютюневи изделия", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000a03"), "Тютюн, нагреваеми и електронни цигари", "Тютюневи изделия", 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000a04"), "Запалки и принадлежности", "Тютюневи изделия", 4),

            // ── Дрогерия (4) ─────────────────────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-00000000000b"), "Дрогерия", null, 11),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000b01"), "Перилни препарати", "Дрогерия", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000b02"), "Почистващи препарати", "Дрогерия", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000b03"), "Козметика и лична хигиена", "Дрогерия", 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000b04"), "Хартиени изделия", "Дрогерия", 4),

            // ── Други нехранителни стоки (5) ─────────────────────────────
            new Ready(UUID.fromString("c1000000-0000-4000-8000-00000000000c"), "Други нехранителни стоки", null, 12),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000c01"), "Домакински стоки", "Други нехранителни стоки", 1),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000c02"), "Торбички", "Други нехранителни стоки", 2),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000c03"), "Батерии и дребни стоки", "Други нехранителни стоки", 3),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000c04"), "Вестници и списания", "Други нехранителни стоки", 4),
            new Ready(UUID.fromString("c1000000-0000-4000-8000-000000000c05"), "Храна за животни", "Други нехранителни стоки", 5)
    );

    // Стари ключове (с малки букви) към имената на съответните нови групи.
    public static final Map<String, String> OLD_DEFAULTS = Map.of(
            "хляб и тестени", "Хляб и тестени изделия",
            "млечни", "Мляко, млечни продукти и яйца",
            "млечни продукти", "Мляко, млечни продукти и яйца",
            "месни", "Месо, колбаси и риба",
            "месни продукти", "Месо, колбаси и риба",
            "безалкохолни", "Безалкохолни напитки",
            "алкохол", "Алкохолни напитки",
            "цигари", "Цигари"
    );

    /**
     * Blocks instantiation; the class offers only static data and helpers.
     */
    private ReadyGroups() {}

    /**
     * Returns the record whose name equals the argument, ignoring case and any whitespace around
     * the argument, or null when nothing matches. It scans the list in order and lowercases each
     * stored name on every call. Example: "  КИСЕЛО мляко " is trimmed and lowercased to "кисело
     * мляко", which equals the lowercased "Кисело мляко", so that subgroup is returned.
     */
    public static Ready byName(String name) {
        // A null name matches nothing and gets null back rather than an exception.
        if (name == null) {
            return null;
        }
        // Locale.ROOT makes lowercasing independent of the default locale, so the same input maps
        // the same way on every machine. Both sides use it, so Cyrillic capitals compare equal. A
        // blank argument trims to an empty string and matches no group.
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        for (Ready r : ALL) {
            // Only the argument is trimmed and stored names are compared as written, which works
            // because none has leading or trailing spaces.
            if (r.name().toLowerCase(Locale.ROOT).equals(wanted)) {
                // Returns the first match; with unique names this is the only one.
                return r;
            }
        }
        return null;
    }

    /** Връща true, ако името е на група от горно ниво. */
    public static boolean isReadyGroup(String name) {
        Ready r = byName(name);
        // True only for a name that resolves to a record without a parent. Unknown names, null and
        // subgroup names all give false. For example, "Цигари" resolves to a subgroup of "Тютюневи
        // изделия" and gives false, while "тютюневи изделия" gives true.
        return r != null && !r.isSubgroup();
    }
}
