package com.lorbelix.itunesmusicsdk.util;

/**
 * Untyped pair of two values; callers must cast each field back to its real type.
 */
public class Bucket1 {
    public Object object1;
    public Object object2;

    public Bucket1(Object object1, Object object2) {
        this.object1 = object1;
        this.object2 = object2;
    }
}
