/*
 * Compares every constant in the nested classes of R with the id table that aapt wrote to
 * target/aapt/R.txt. Each mismatched or missing entry becomes one readable line, so a single
 * failure lists all drift at once, and the total field count is also pinned.
 */
package org.vd.dragon;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** Every field of the hand-kept R.java must carry the id aapt gave its resource (target/aapt/R.txt). */
public class ResourceIdsTest {
    @Test
    public void handKeptIdsMatchAapt() throws Exception {
        Map<String, Integer> aapt = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
            String[] p = line.split(" ");
            // Only lines whose first word is exactly int are kept, keyed as type/name, so int[]
            // styleable lines are skipped. Integer.decode accepts the 0x hex form that aapt
            // writes.
            if (p[0].equals("int")) aapt.put(p[1] + "/" + p[2], Integer.decode(p[3]));
        }
        List<String> drift = new ArrayList<>();
        int fields = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                fields++;
                String key = type.getSimpleName() + "/" + f.getName();
                Integer given = aapt.get(key);
                // given is an Integer and getInt returns an int, so the comparison unboxes and
                // compares values, not references.
                if (given == null || given != f.getInt(null)) {
                    drift.add(key + " R.java=0x" + Integer.toHexString(f.getInt(null)) + " aapt=" + (given == null ? "none" : "0x" + Integer.toHexString(given)));
                }
            }
        }
        assertEquals("ids that drifted: " + drift, 0, drift.size());
        assertEquals(471, fields);
    }
}
