/*
 * Declares an empty, package-private abstract base type with no members and no behavior of its
 * own.
 */
package com.google.android.libraries.play.games.internal;

abstract class AbstractHolder {}
