package com.alretix.app;

/**
 * Declares an empty abstract class with no fields or methods.
 */
public abstract class SpareMarkerD {}
