/*
 * Checks ConfigSpec's file handling on a spec with a boolean and an int in section a and a double
 * in section b. Values are matched by section. Malformed or out-of-range values fall back to
 * defaults. An undecodable file is left untouched, and a missing file is created with comments and
 * ranges. Values from applyServer override local ones until clearServer.
 */
package com.brarira.felled.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSpecTest {
    @TempDir Path dir;

    /**
     * Reassigned by every spec() call, so these handles always belong to the latest build.
     */
    private ConfigSpec.BooleanValue flag;
    private ConfigSpec.IntValue count;
    private ConfigSpec.DoubleValue share;

    private ConfigSpec spec() {
        ConfigSpec.Builder b = new ConfigSpec.Builder();
        // push and pop open and close a section; keys defined between them belong to it.
        b.push("a");
        flag = b.comment("A flag.").define("flag", false);
        count = b.defineInRange("count", 5, 1, 10);
        b.pop();
        b.push("b");
        share = b.defineInRange("share", 0.5, 0.0, 1.0);
        b.pop();
        return b.build();
    }

    private ConfigSpec load(String text) throws Exception {
        Path file = dir.resolve("test.toml");
        Files.writeString(file, text);
        ConfigSpec spec = spec();
        spec.load(file);
        return spec;
    }

    @Test
    void valuesAreReadFromTheirOwnSection() throws Exception {
        // TRUE is read case-insensitively and the inline # comment is dropped. The count = 9 under
        // [b] does not reach a's count, which stays 7.
        load("[a]\n flag = TRUE\n count = 7 # inline\n[b]\n count = 9\n share = 0.25\n");
        assertEquals(true, flag.get());
        assertEquals(7, count.get());
        assertEquals(0.25, share.get());
    }

    @Test
    void badOutOfRangeAndNanValuesFallBack() throws Exception {
        // "yes" is not a boolean, 11 exceeds the maximum of 10 and NaN is refused, so each keeps
        // its default.
        load("[a]\nflag = yes\ncount = 11\n[b]\nshare = NaN\n");
        assertEquals(false, flag.get());
        assertEquals(5, count.get());
        assertEquals(0.5, share.get());
        // Each load builds a fresh spec, so defaults are checked anew; -0.1 is below share's 0.0
        // minimum.
        load("[a]\ncount = seven\n[b]\nshare = -0.1\n");
        assertEquals(5, count.get());
        assertEquals(0.5, share.get());
    }

    @Test
    void anUnreadableFileIsKeptAsItIs() throws Exception {
        Path file = dir.resolve("bad.toml");
        // 0xff cannot appear in UTF-8, so the file cannot be read as text, and the count=7 before
        // it must not apply.
        byte[] bytes = {'[', 'a', ']', '\n', 'c', 'o', 'u', 'n', 't', '=', '7', '\n', (byte) 0xff, '\n'};
        Files.write(file, bytes);
        spec().load(file);
        assertEquals(5, count.get());
        // The file must come back byte for byte, not rewritten with defaults.
        assertArrayEquals(bytes, Files.readAllBytes(file));
    }

    @Test
    void fileIsWrittenBackWithCommentsAndRanges() throws Exception {
        // The sub folder does not exist yet, so load has to create it along with the file.
        Path file = dir.resolve("sub").resolve("new.toml");
        spec().load(file);
        String text = Files.readString(file);
        // Sections open with [name]; entries and their # comments are tab-indented, with no space
        // after #.
        assertTrue(text.startsWith("[a]\n\t#A flag.\n\tflag = false\n"), text);
        assertTrue(text.contains("\t#Range: 1 ~ 10\n\tcount = 5\n"), text);
        assertTrue(text.contains("[b]\n\t#Range: 0.0 ~ 1.0\n\tshare = 0.5\n"), text);
    }

    @Test
    void servedValuesWinOverLocalOnesUntilCleared() throws Exception {
        ConfigSpec spec = load("[a]\ncount = 3\n");
        // Served values are positional: true goes to flag and 8 to count. share lies past the
        // list's end and keeps its local value.
        spec.applyServer(List.of(true, 8));
        assertEquals(true, flag.get());
        assertEquals(8, count.get());
        assertEquals(3, count.local());
        assertEquals(0.5, share.get());
        // Clearing drops every served value, so get() returns the file's values again.
        spec.clearServer();
        assertEquals(false, flag.get());
        assertEquals(3, count.get());
    }
}
