/*
 * Loads a properties file through the controller's private loadConfig by reflection and checks the
 * resulting static fields. With safeMode on, the *Safe keys are read instead of the plain ones, so
 * earlyBudgetMs=200 is ignored. Out-of-range values are clamped: 10000 becomes 4000 and 1 becomes
 * 300. The unparsable maxWorldsWarmSafe ends up as 2.
 */
package org.renrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    /**
     * The fields are private statics, so they are opened with setAccessible and later read and
     * written with a null receiver.
     */
    private static Field field(String name) throws Exception { Field f = RenreLioMod.Controller.class.getDeclaredField(name); f.setAccessible(true); return f; }

    @Test
    void safeModeSwitchesToTheSafeKeysAndBudgetsAreClamped(@TempDir Path dir) throws Exception {
        // safeMode is given as "TRUE" in upper case, and the assertion expects it to count as
        // true.
        Path props = Files.writeString(dir.resolve("renrelio.properties"), "safeMode=TRUE\nearlyBudgetMsSafe=10000\nearlyBudgetMs=200\nmenuPhaseMsSafe=1\nmaxWorldsWarmSafe=oops\n");
        field("propsFile").set(null, props);
        Method loadConfig = RenreLioMod.Controller.class.getDeclaredMethod("loadConfig"); loadConfig.setAccessible(true); loadConfig.invoke(null);
        assertEquals(true, field("safeMode").get(null));
        assertEquals(4000L, field("earlyBudgetMs").get(null));
        assertEquals(300L, field("menuPhaseMs").get(null));
        assertEquals(2, field("maxWorldsWarm").get(null));
    }
}
