/*
 * Empty abstract class with no members; it cannot be instantiated.
 */
package com.alretix.app;

public abstract class AbstractDataHolder {
}
