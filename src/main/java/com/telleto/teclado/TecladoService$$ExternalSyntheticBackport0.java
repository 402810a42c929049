/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.telleto.teclado;

public final class TecladoService$$ExternalSyntheticBackport0 {}
