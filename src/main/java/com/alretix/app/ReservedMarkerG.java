/*
 * Empty abstract class; declares nothing and cannot be instantiated directly.
 */
package com.alretix.app;

public abstract class ReservedMarkerG {
}
