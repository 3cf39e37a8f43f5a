/*
 * Declares an empty class with no members or behavior.
 */
package io.github.belnenor.protocol

class EmptyPlaceholder
