/*
 * Declares typed tuning values through a Builder, which stamps each value with its dotted section
 * path, its key and any pending comment, then freezes them in declaration order. load reads a flat
 * INI-style file into a section/key map and parses each value by its own type's rules, using the
 * fallback when a value is missing or rejected. It then rewrites the file in declaration order,
 * with each value's comment and range above it. A server can pin values by position through
 * applyServer, and get() prefers the pinned value until clearServer, so server and client must
 * declare their values in the same order.
 */
package com.brarira.felled.config;

import com.brarira.felled.Felled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/** A system's tuning, declared in code. */
public final class ConfigSpec {
    /**
     * Comes from List.copyOf, so it is unmodifiable. Its order fixes both the written file's
     * layout and the index pairing in applyServer.
     */
    private final List<Value<?>> values;

    private ConfigSpec(List<Value<?>> values) {
        this.values = values;
    }

    public List<Value<?>> values() {
        return values;
    }

    /** Pin the server's values, in declaration order, over this client's own. */
    public void applyServer(List<?> served) {
        // Pairs entries by index and stops at the shorter list, so extra served entries are
        // ignored. Trailing local values keep whatever server value they already held. serve casts
        // without checking, so each served entry must already have the type of the value at the
        // same position.
        for (int i = 0; i < values.size() && i < served.size(); i++) {
            values.get(i).serve(served.get(i));
        }
    }

    /** Drop server values. */
    public void clearServer() {
        for (Value<?> value : values) {
            // With server null, get() falls back to the locally loaded or set value.
            value.server = null;
        }
    }

    /** Read the file, fill the values in, and write it back so its shape matches the spec. */
    public void load(Path path) {
        // Keys are "section/key". For example, a header "[trees.fall]" followed by "speed = 3"
        // gives "trees.fall/speed" mapped to "3". Entries above any header use the empty section,
        // giving "/speed".
        Map<String, String> raw = new HashMap<>();
        // Stays true when the file does not exist, so a missing file is written out with defaults.
        boolean readable = true;
        if (Files.exists(path)) {
            try {
                String section = "";
                // If reading fails, raw stays empty, every value takes its fallback and the file is
                // left as it is.
                for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    line = line.strip();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    // A bracketed line switches the section for every following entry until the
                    // next header.
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).strip();
                        continue;
                    }
                    // Lines without '=' are skipped silently.
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String value = line.substring(eq + 1).strip();
                    // Cuts an inline comment, so "x = 3 # note" gives "3". Any '#' in a value is
                    // cut the same way.
                    int hash = value.indexOf('#');
                    if (hash >= 0) {
                        value = value.substring(0, hash).strip();
                    }
                    // A key repeated in one section keeps its last occurrence.
                    raw.put(section + "/" + line.substring(0, eq).strip(), value);
                }
            } catch (IOException e) {
                Felled.LOGGER.warn("Felled: could not read {}, using defaults", path, e);
                readable = false;
            }
        }
        // A declared value with no entry gets null and so its fallback. File keys that match no
        // declared value are ignored and disappear on the rewrite.
        for (Value<?> value : values) {
            apply(value, raw.get(value.section + "/" + value.key));
        }
        if (readable) {
            write(path);
        }
    }

    private static <T> void apply(Value<T> value, String raw) {
        // parse returns null both for text it cannot read and for out-of-range numbers, so both
        // end up at the fallback. For example, an IntValue with range 1 ~ 10 and raw "12" gets its
        // fallback.
        T parsed = raw == null ? null : value.parse(raw);
        // Overwrites the local value, including anything applied earlier through set().
        value.value = parsed == null ? value.fallback : parsed;
    }

    private void write(Path path) {
        StringBuilder out = new StringBuilder();
        String section = "";
        for (Value<?> value : values) {
            // A header is written whenever the section differs from the previous value's. Values
            // of one section should therefore be declared together, or the section gets a second
            // header.
            if (!value.section.equals(section)) {
                section = value.section;
                out.append('\n').append('[').append(section).append("]\n");
            }
            // Entries under a header are indented with a tab; top-level entries are not.
            String indent = section.isEmpty() ? "" : "\t";
            if (value.comment != null) {
                out.append(indent).append('#').append(value.comment).append('\n');
            }
            if (value.range() != null) {
                out.append(indent).append('#').append(value.range()).append('\n');
            }
            Object v = value.value;
            // Locale.ROOT keeps the decimal point as '.', so 0.5 is written "0.5" and parses back.
            // Other types use String.valueOf.
            String text = v instanceof Double d ? String.format(Locale.ROOT, "%s", d) : String.valueOf(v);
            out.append(indent).append(value.key).append(" = ").append(text).append('\n');
        }
        try {
            // Creates the parent folders so the first write into a fresh config folder succeeds.
            Files.createDirectories(path.getParent());
            // stripLeading drops the newline that the first section header starts with.
            Files.writeString(path, out.toString().stripLeading(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Felled.LOGGER.warn("Felled: could not write {}", path, e);
        }
    }

    /** A declared value; reads see the served value if the server has one. */
    public abstract static class Value<T> implements Supplier<T> {
        final String section;
        final String key;
        final String comment;
        final T fallback;
        /**
         * Both fields are volatile, so a value loaded or served on one thread is visible to
         * readers on another.
         */
        volatile T value;
        volatile T server;

        Value(String section, String key, String comment, T fallback) {
            this.section = section;
            this.key = key;
            this.comment = comment;
            this.fallback = fallback;
            this.value = fallback;
        }

        @Override
        public T get() {
            // Reads server once into a local, so a clearServer landing between the check and the
            // return cannot make get() return null.
            T served = server;
            return served != null ? served : value;
        }

        /**
         * Ignores any served value, for showing or editing the client's own setting.
         */
        public T local() {
            return value;
        }

        public String section() {
            return section;
        }

        public String key() {
            return key;
        }

        public String comment() {
            return comment;
        }

        public T fallback() {
            return fallback;
        }

        /**
         * Changes only the local value. write is called only from load, which re-reads the file
         * first, so the next load replaces a value set here.
         */
        public void set(T newValue) {
            value = newValue;
        }

        @SuppressWarnings("unchecked")
        void serve(Object served) {
            server = (T) served;
        }

        /**
         * Returns null to reject the text, which makes apply use the fallback.
         */
        abstract T parse(String raw);

        /**
         * Null means no range line is written above the entry.
         */
        String range() {
            return null;
        }
    }

    public static final class BooleanValue extends Value<Boolean> {
        BooleanValue(String section, String key, String comment, boolean fallback) {
            super(section, key, comment, fallback);
        }

        @Override
        Boolean parse(String raw) {
            // Matches case-insensitively. Any other text, such as "yes", is rejected.
            if (raw.equalsIgnoreCase("true")) return true;
            if (raw.equalsIgnoreCase("false")) return false;
            return null;
        }
    }

    public static final class IntValue extends Value<Integer> {
        final int min;
        final int max;

        IntValue(String section, String key, String comment, int fallback, int min, int max) {
            super(section, key, comment, fallback);
            this.min = min;
            this.max = max;
        }

        public int min() {
            return min;
        }

        public int max() {
            return max;
        }

        @Override
        Integer parse(String raw) {
            try {
                int v = Integer.parseInt(raw);
                // Both bounds are inclusive: with range 1 ~ 10, "10" is kept and "11" is rejected.
                return v < min || v > max ? null : v;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        String range() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static final class DoubleValue extends Value<Double> {
        final double min;
        final double max;

        DoubleValue(String section, String key, String comment, double fallback, double min, double max) {
            super(section, key, comment, fallback);
            this.min = min;
            this.max = max;
        }

        public double min() {
            return min;
        }

        public double max() {
            return max;
        }

        @Override
        Double parse(String raw) {
            try {
                double v = Double.parseDouble(raw);
                // NaN is rejected explicitly because comparisons with NaN are false and would pass
                // the range check.
                return Double.isNaN(v) || v < min || v > max ? null : v;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        String range() {
            // Uses Double's own text, so bounds 0 and 1 show as "Range: 0.0 ~ 1.0".
            return "Range: " + min + " ~ " + max;
        }
    }

    /** Declares a system's values, each under the current section path. */
    public static final class Builder {
        private final List<Value<?>> values = new ArrayList<>();
        /**
         * A stack of section names, joined with dots to form each new value's section.
         */
        private final List<String> path = new ArrayList<>();
        /**
         * A pending comment that attaches to the next defined value only.
         */
        private String comment;

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            // Must follow a matching push. On an empty path, remove(-1) throws
            // IndexOutOfBoundsException.
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String text) {
            this.comment = text;
            return this;
        }

        public BooleanValue define(String key, boolean fallback) {
            return add(new BooleanValue(section(), key, take(), fallback));
        }

        public IntValue defineInRange(String key, int fallback, int min, int max) {
            return add(new IntValue(section(), key, take(), fallback, min, max));
        }

        public DoubleValue defineInRange(String key, double fallback, double min, double max) {
            return add(new DoubleValue(section(), key, take(), fallback, min, max));
        }

        private String section() {
            return String.join(".", path);
        }

        /**
         * Clears the pending comment so it does not carry over to later values.
         */
        private String take() {
            String text = comment;
            comment = null;
            return text;
        }

        private <V extends Value<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public ConfigSpec build() {
            // Copies the list, so values defined on the builder after build() do not reach the
            // built spec.
            return new ConfigSpec(List.copyOf(values));
        }
    }
}
