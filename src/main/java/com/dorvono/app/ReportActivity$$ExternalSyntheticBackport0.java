/*
 * Declares an empty final class with no members in this package.
 */
package com.dorvono.app;

public final class ReportActivity$$ExternalSyntheticBackport0 {}
