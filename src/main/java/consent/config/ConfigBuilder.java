/*
 * Builder contract that extends B_2 and produces a b_2 through build().
 */
package consent.config;

import io.ktor.http.b_2;
import io.ktor.util.B_2;

public interface ConfigBuilder extends B_2 {
    b_2 build();
}
