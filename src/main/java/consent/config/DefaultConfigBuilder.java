/*
 * Builder that passes true and the package id to the D_2 constructor, and whose build() wraps the
 * value of l() in a new DefaultConfig.
 */
package consent.config;

import io.ktor.http.b_2;
import io.ktor.util.D_2;

public final class DefaultConfigBuilder extends D_2 implements ConfigBuilder {

    public DefaultConfigBuilder(int packageId) {
        super(true, packageId);
    }

    @Override
    public b_2 build() {
        return new DefaultConfig(l());
    }
}
