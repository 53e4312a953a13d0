/*
 * Declares an empty final class with no fields or methods, so it holds no state and does nothing
 * at runtime.
 */
package com.telrator.accuradio;

public final class HttpRequestModule$$ExternalSyntheticBackport0 {
}
