package com.lorbelix.itunesmusicsdk.util;

/**
 * Pair of two values; the type parameters give each field its real type.
 */
public class Bucket1<T1, T2> {
    public T1 object1;
    public T2 object2;

    public Bucket1(T1 object1, T2 object2) {
        this.object1 = object1;
        this.object2 = object2;
    }
}
