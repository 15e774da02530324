/*
 * Abstract base in this package that adds nothing to SerialTypeBase.
 */
package app.serialization;

import serialization.internal.SerialTypeBase;

public abstract class AbstractSerialType extends SerialTypeBase {
}
