/*
 * Immutable pair of a UaidConfig and a feature flag, with value-based equality. The three-argument
 * constructor takes a bit mask: bit 1 puts in a UaidConfig built as (false, null, null, null, 15)
 * and bit 2 forces the flag to false. The no-argument constructor passes mask 3, which gives that
 * config and false.
 */
package app.deviceinfo;

import java.util.Objects;

import uaid.UaidConfig;

public final class UaidSettings {

    public final UaidConfig uaidConfig;
    public final boolean enableFeatureV2;

    public UaidSettings() {
        this(null, false, 3);
    }

    public UaidSettings(UaidConfig uaidConfig, boolean enableFeatureV2) {
        this.uaidConfig = uaidConfig;
        this.enableFeatureV2 = enableFeatureV2;
    }

    public UaidSettings(UaidConfig uaidConfig, boolean enableFeatureV2, int mask) {
        this((mask & 1) != 0 ? new UaidConfig(false, null, null, null, 15) : null, (mask & 2) != 0 ? false : enableFeatureV2);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof UaidSettings) {
                UaidSettings zaidConfig = (UaidSettings) other;
                // Objects.equals makes two null configs compare equal.
                if (Objects.equals(this.uaidConfig, zaidConfig.uaidConfig)) {
                    if (this.enableFeatureV2 == zaidConfig.enableFeatureV2) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        UaidConfig uaidConfig = this.uaidConfig;
        // Combines as 31 * config hash + (1 if the flag is set, else 0); for example, a null
        // config with the flag set hashes to 1, and with it cleared to 0.
        int hashCode = (uaidConfig != null ? uaidConfig.hashCode() : 0) * 31;
        boolean featureEnabled = this.enableFeatureV2;
        int featureHash = 1;
        if (!featureEnabled) {
            featureHash = featureEnabled ? 1 : 0;
        }
        return hashCode + featureHash;
    }

    @Override
    public String toString() {
        return "ZaidConfig(uaidConfig=" + this.uaidConfig + ", enableFeatureV2=" + this.enableFeatureV2 + ")";
    }
}
