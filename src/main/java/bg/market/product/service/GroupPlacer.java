package bg.market.product.service;

import bg.market.product.domain.ArticleGroup;
import bg.market.product.domain.GroupKeywordRule;
import bg.market.product.dto.NameDtos;
import bg.market.product.repository.ArticleGroupRepository;
import bg.market.product.repository.GroupKeywordRuleRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Decides which group and subgroup an article belongs to, from its name,
 * using the active keyword rules.
 */
@Service
public class GroupPlacer {

    /** Prepositions end the part of a name that names the object - the rest describes it. */
    private static final Set<String> PREPOSITIONS = Set.of("с", "със", "без", "от", "в", "във", "на", "за", "по");

    private final GroupKeywordRuleRepository rules;
    private final ArticleGroupRepository groups;
    private final ArticleNameService names;

    public GroupPlacer(GroupKeywordRuleRepository rules,
                       ArticleGroupRepository groups,
                       ArticleNameService names) {
        this.rules = rules;
        this.groups = groups;
        this.names = names;
    }

    /** One name on its own, with the rules read afresh. */
    @Transactional(readOnly = true)
    public Optional<NameDtos.GroupPlace> place(String name) {
        // Reads the groups and rules on every call; loops use reader() once instead.
        return reader().place(name);
    }

    /** Everything a batch needs, read once: the active rules and the groups they point to. */
    @Transactional(readOnly = true)
    public Reader reader() {
        // Rules refer to groups by name, so groups are looked up by trimmed, lower-cased name
        Map<String, ArticleGroup> byName = new HashMap<>();
        for (ArticleGroup group : groups.findAll()) {
            // When two groups share a trimmed, lower-cased name, the one read last is kept.
            byName.put(group.getName().trim().toLowerCase(Locale.ROOT), group);
        }
        // Rules come in keyword order, which settles which hit is first when several remain.
        return new Reader(rules.findByActiveTrueOrderByKeywordAsc(), byName);
    }

    /** One batch's rules, compiled once - each name is then answered in memory. */
    public final class Reader {

        private final List<Rule> rules = new ArrayList<>();

        Reader(List<GroupKeywordRule> active, Map<String, ArticleGroup> byName) {
            for (GroupKeywordRule rule : active) {
                // An empty keyword splits into a single empty word, which the check below catches.
                List<String> words = List.of(NameText.normalize(rule.getKeyword()).split(" "));
                // Rules with an empty keyword or without an existing main group are skipped
                ArticleGroup group = byName.get(rule.getGroupName() == null ? ""
                        : rule.getGroupName().trim().toLowerCase(Locale.ROOT));
                if (words.get(0).isEmpty() || group == null || group.isSubgroup()) {
                    continue;
                }
                // A subgroup that is not under the rule's group is dropped from the rule
                ArticleGroup subgroup = rule.getSubgroupName() == null ? null
                        : byName.get(rule.getSubgroupName().trim().toLowerCase(Locale.ROOT));
                if (subgroup != null && !group.getId().equals(subgroup.getParentId())) {
                    subgroup = null;
                }
                // The keyword is kept as written; its length decides ties in Hit.covers and it is
                // reported back.
                rules.add(new Rule(rule.getKeyword(), words, group, subgroup, rule.isYields()));
            }
        }

        /** Places the name as given, or else its expanded form. */
        public Optional<NameDtos.GroupPlace> place(String name) {
            if (name == null || name.isBlank()) {
                return Optional.empty();
            }
            Optional<NameDtos.GroupPlace> exact = placeIn(name);
            if (exact.isPresent()) {
                return exact;
            }
            // Retry on the expanded name, unless it is the same text
            String expanded = names.expand(name).shortened();
            // The retry runs only when the expanded form differs from the trimmed name, ignoring
            // case.
            if (expanded.equalsIgnoreCase(name.trim())) {
                return Optional.empty();
            }
            return placeIn(expanded);
        }

        private Optional<NameDtos.GroupPlace> placeIn(String name) {
            String text = NameText.normalize(name);
            if (text.isEmpty()) {
                return Optional.empty();
            }
            String[] tokens = text.split(" ");

            // Every rule that fits, and the span of the name it fits on
            List<Hit> hits = new ArrayList<>();
            for (Rule rule : rules) {
                // Only the first place a rule fits is used.
                int at = GroupPlacer.find(tokens, rule.words());
                if (at >= 0) {
                    hits.add(new Hit(rule, at, at + rule.words().size() - 1));
                }
            }
            // A hit covered by another hit is dropped
            hits.removeIf(a -> hits.stream().anyMatch(b -> b != a && b.covers(a)));
            // If any hit lies before the first preposition, hits from the preposition on are dropped
            int cut = GroupPlacer.firstPreposition(tokens);
            // In "сок от портокал" the cut is 1, so a hit on "сок" drops one on "портокал"; a name
            // with hits only after the preposition keeps them.
            if (cut > 0 && hits.stream().anyMatch(h -> h.start() < cut)) {
                hits.removeIf(h -> h.start() >= cut);
            }
            // Hits of rules that yield are dropped when a rule that does not yield fits
            if (hits.stream().anyMatch(h -> !h.rule().yields())) {
                hits.removeIf(h -> h.rule().yields());
            }
            if (hits.isEmpty()) {
                return Optional.empty();
            }
            Set<UUID> groupIds = new LinkedHashSet<>();
            Set<UUID> subgroupIds = new LinkedHashSet<>();
            for (Hit hit : hits) {
                groupIds.add(hit.rule().group().getId());
                if (hit.rule().subgroup() != null) {
                    subgroupIds.add(hit.rule().subgroup().getId());
                }
            }
            // More than one main group fits the name: no answer
            if (groupIds.size() != 1) {
                return Optional.empty();
            }
            // When all subgroup hits agree, the first hit with a subgroup decides
            Hit decisive = hits.get(0);
            ArticleGroup subgroup = null;
            if (subgroupIds.size() == 1) {
                for (Hit hit : hits) {
                    if (hit.rule().subgroup() != null) {
                        decisive = hit;
                        subgroup = hit.rule().subgroup();
                        break;
                    }
                }
            }
            ArticleGroup group = decisive.rule().group();
            return Optional.of(new NameDtos.GroupPlace(group.getId(), group.getName(),
                    subgroup == null ? null : subgroup.getId(),
                    subgroup == null ? null : subgroup.getName(),
                    decisive.rule().keyword()));
        }
    }

    /** Index where the keyword's words sit, in order and together, in the name's words. */
    static int find(String[] tokens, List<String> words) {
        // Returns the first position; the keyword must not run past the end of the name.
        for (int start = 0; start + words.size() <= tokens.length; start++) {
            boolean all = true;
            for (int i = 0; i < words.size() && all; i++) {
                all = wordMatches(tokens[start + i], words.get(i));
            }
            if (all) {
                return start;
            }
        }
        return -1;
    }

    /**
     * An exact match, or a token that extends a keyword of at least four letters
     * by at most two letters, such as a word ending.
     */
    static boolean wordMatches(String token, String keyword) {
        // With the keyword "кафе", "кафета" matches (two letters longer); a three-letter keyword
        // must match exactly.
        return token.equals(keyword)
                || (keyword.length() >= 4 && token.startsWith(keyword) && token.length() - keyword.length() <= 2);
    }

    /** Index of the first preposition after the first word, or -1. */
    private static int firstPreposition(String[] tokens) {
        // Starts at 1, so a preposition opening the name never cuts it.
        for (int i = 1; i < tokens.length; i++) {
            if (PREPOSITIONS.contains(tokens[i])) {
                return i;
            }
        }
        return -1;
    }

    private record Rule(String keyword, List<String> words, ArticleGroup group,
                        ArticleGroup subgroup, boolean yields) {}

    /**
     * A hit covers another when its span contains the other's and is longer,
     * or is equally long with a longer keyword.
     */
    private record Hit(Rule rule, int start, int end) {

        boolean covers(Hit other) {
            if (start > other.start || end < other.end) {
                return false;
            }
            // Spans are end minus start, one less than the word count; comparing them is
            // unaffected.
            int span = end - start;
            int otherSpan = other.end - other.start;
            return span > otherSpan
                    || (span == otherSpan && rule.keyword().length() > other.rule.keyword().length());
        }
    }
}
