/*
 * Keeps the state of an on-screen pinyin keyboard: query text capped at 100 code points, up to six
 * pending letters, and a Chinese/Latin mode flag. load builds an immutable Dictionary from reading
 * lines, which maps toneless syllables to ideographs ordered by rank. type, select, delete and
 * toggle edit the text and the composition, and candidates looks the composition up in the
 * Dictionary given last, by the constructor or by setDictionary.
 */
package com.xiaofeng.startv.repair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PinyinInput {
    private static final int QUERY_LIMIT = 100;
    /**
     * rank orders candidates by a character's first index in this string, which puts every listed
     * character before any unlisted one.
     */
    private static final String COMMON = "的了是在我有和人一大中不为国天上来时个生子小下年后自以多可到会家地之说去要看你好他这那电影视剧星河流浪球爱情海长安三体西游记水山风火日月夜白黑红蓝龙王神奇少女男女新老战无间道狂飙庆余唐朝诡事录斗罗陆熊出没喜羊灰太狼猪侠巴啦魔仙奥特曼名侦探柯南鬼灭刃咒术回权力游戏权游指环哈利波波特旅绿吕律率略虐略";

    private String text;
    private Dictionary dictionary;
    private String composition = "";
    private boolean chinese = true;

    public PinyinInput(Dictionary dictionary, String initialText) {
        this.dictionary = dictionary;
        String initial = initialText == null ? "" : initialText;
        // Cuts by code points, so a surrogate pair is never split.
        this.text = initial.codePointCount(0, initial.length()) > QUERY_LIMIT
                ? initial.substring(0, initial.offsetByCodePoints(0, QUERY_LIMIT))
                : initial;
    }

    public static Dictionary emptyDictionary() {
        return new Dictionary(Collections.emptyMap());
    }

    public static Dictionary load(Reader source) throws IOException {
        Map<String, List<String>> entries = new HashMap<>();
        CharsetEncoder gb2312 = Charset.forName("GB2312").newEncoder();
        try (BufferedReader reader = new BufferedReader(source)) {
            String line;
            // Lines have the form "U+XXXX: reading, reading # comment".
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("U+")) continue;
                int colon = line.indexOf(':');
                int comment = line.indexOf('#');
                // Needs at least one hex digit after "U+" and a '#' after the colon; a line
                // without '#' gives -1 and is skipped.
                if (colon < 3 || comment <= colon) continue;
                int codepoint;
                try {
                    codepoint = Integer.parseInt(line.substring(2, colon), 16);
                    // Only the CJK Unified Ideographs block is kept, so the char cast below loses
                    // nothing.
                    if (codepoint < 0x4E00 || codepoint > 0x9FFF) continue;
                } catch (NumberFormatException ignored) {
                    continue;
                }
                char ideograph = (char) codepoint;
                if (!gb2312.canEncode(ideograph)) continue;
                String character = String.valueOf(ideograph);
                for (String reading : line.substring(colon + 1, comment).trim().split(",")) {
                    // NFD splits the tone marks off; u with diaeresis becomes v and the other
                    // marks are removed, so "zhōng" gives "zhong" and "lǜ" gives "lv".
                    String syllable = Normalizer.normalize(reading.trim(), Normalizer.Form.NFD)
                            .replace("u\u0308", "v")
                            .replaceAll("\\p{M}", "");
                    // Accepts one to six lowercase letters, which matches the six-letter limit in
                    // type.
                    if (!syllable.matches("[a-z]{1,6}")) continue;
                    List<String> values = entries.get(syllable);
                    if (values == null) {
                        values = new ArrayList<>();
                        entries.put(syllable, values);
                    }
                    if (!values.contains(character)) values.add(character);
                }
            }
        }
        // Fewer than 300 distinct syllables fails the whole load.
        if (entries.size() < 300) throw new IOException("Incomplete offline pinyin dictionary");
        for (Map.Entry<String, List<String>> entry : entries.entrySet()) {
            Collections.sort(entry.getValue(),
                    (left, right) -> Integer.compare(rank(left), rank(right)));
            // Each list is sorted by rank, then made read-only for callers of candidates.
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return new Dictionary(Collections.unmodifiableMap(entries));
    }

    private static int rank(String character) {
        int common = COMMON.indexOf(character);
        // An unlisted character ranks COMMON.length() plus its char value, so unlisted characters
        // follow all listed ones, in code order.
        return common >= 0 ? common : COMMON.length() + character.charAt(0);
    }

    public void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    public String text() {
        return text;
    }

    public String composition() {
        return composition;
    }

    public boolean chinese() {
        return chinese;
    }

    public List<String> candidates() {
        // An empty or unknown composition gives an empty list; no syllable key built by load is
        // empty.
        List<String> values = dictionary.syllables.get(composition);
        return values == null ? Collections.emptyList() : values;
    }

    /**
     * Returns whether anything changed. In Chinese mode a-z extend the composition. While letters
     * are pending, only space is accepted, and it commits the first candidate. Every other key,
     * and letters in Latin mode, go straight to the text.
     */
    public boolean type(char key) {
        if (chinese && key >= 'a' && key <= 'z') {
            if (composition.length() >= 6) return false;
            composition += key;
            return true;
        }
        if (chinese && !composition.isEmpty()) {
            if (key != ' ' || candidates().isEmpty()) return false;
            return select(candidates().get(0));
        }
        return append(String.valueOf(key));
    }

    private boolean append(String value) {
        // A value that would take the text past 100 code points is refused whole rather than cut.
        if (text.codePointCount(0, text.length()) + value.codePointCount(0, value.length()) > QUERY_LIMIT) {
            return false;
        }
        text += value;
        return true;
    }

    public boolean select(String character) {
        // The composition is cleared only if the character is a current candidate and fits in the
        // text.
        if (!candidates().contains(character) || !append(character)) return false;
        composition = "";
        return true;
    }

    public void delete() {
        // Pending letters are removed first; only after that does the text lose its last code
        // point.
        if (!composition.isEmpty()) composition = composition.substring(0, composition.length() - 1);
        else if (!text.isEmpty()) text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
    }

    public void clear() {
        text = "";
        composition = "";
    }

    public boolean toggle() {
        if (chinese && !composition.isEmpty()) {
            // Leaving Chinese mode commits the pending letters as text; if they don't fit, nothing
            // changes and false is returned.
            if (!append(composition)) return false;
            composition = "";
        }
        chinese = !chinese;
        return true;
    }

    public static final class Dictionary {
        private final Map<String, List<String>> syllables;

        private Dictionary(Map<String, List<String>> syllables) {
            this.syllables = syllables;
        }
    }
}
