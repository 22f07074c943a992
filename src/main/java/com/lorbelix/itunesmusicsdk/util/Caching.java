/*
 * Declares an empty class with no fields or methods.
 */
package com.lorbelix.itunesmusicsdk.util;

public class Caching {
}
