/*
 * Looks up a named instance in AppLogRegistry and returns null for an empty name.
 */
package app.analytics;

import t.Nullable;

import vg.AppLogRegistry;
import vg.Checks;

public final class AppLogFactory  {

    @Nullable
    public static AppLogApi createNamed(String name) {
        return Checks.isEmpty(name) ? null : AppLogRegistry.get(name);
    }

}
