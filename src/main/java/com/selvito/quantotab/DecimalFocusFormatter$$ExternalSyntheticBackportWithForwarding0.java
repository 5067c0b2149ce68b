/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.selvito.quantotab;

public final class DecimalFocusFormatter$$ExternalSyntheticBackportWithForwarding0 {
}
