/*
 * Checks the HeartRules limits and UpdateManager.isNewer directly, with no server running.
 */
package de.jalveno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, without a server. */
class RulesTest {
    @Test void heartLimits() {
        HeartRules rules = new HeartRules(2, 20);
        // Adding Integer.MAX_VALUE to 10 is capped at the maximum of 20 instead of overflowing.
        assertEquals(20, rules.add(10, Integer.MAX_VALUE));
        // A negative amount leaves 10 unchanged.
        assertEquals(10, rules.add(10, -3));
        assertEquals(0, rules.removeOrEliminate(3, 2));
        assertEquals(2, rules.removeOrEliminate(4, 2));
        assertEquals(2, rules.clampLiving(-5));
    }

    @Test void versionsCompareNumerically() {
        assertTrue(UpdateManager.isNewer("1.10", "1.9"));
        assertTrue(UpdateManager.isNewer("1.0.1", "1.0"));
        assertFalse(UpdateManager.isNewer("1.0", "1.0.0"));
        // The leading v is dropped, so 1.2 is compared with 1.3 and is older.
        assertFalse(UpdateManager.isNewer("v1.2", "1.3"));
    }
}
