package com.miverel.neoprotect.model;

/**
 * Type of the title and descriptor of an Item. Item only stores and returns it, and Item itself
 * is unused, so it carries nothing yet.
 */
public class StringView {
}
