/*
 * Adds no members to InstanceProvider; DoubleCheckProvider implements this type.
 */
package app.inject;

import app.provider.InstanceProvider;

public interface Provider extends InstanceProvider {
}
