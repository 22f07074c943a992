/*
 * Keeps one app-wide stack of class names, created lazily through the holder class, in which the
 * top is always the latest push and pushing a name already present first unwinds the stack down to
 * its earlier copy.
 */
package com.cyrotro.picplaypost.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class ActivityHistoryStack {

    private final Stack<String> history = new Stack<>();

    private ActivityHistoryStack() {

    }

    public static ActivityHistoryStack getInstance() {
        return Wrapper.instance;
    }

    /**
     * Example: pushing B onto [A, B, C] pops C and then B, then pushes B again, giving [A, B].
     */
    public void push(String className) {
        if (history.contains(className)) {
            int iterations = history.size();
            for (int i = 0; i < iterations; i++) {
                if (history.pop().contentEquals(className)) {
                    break;
                }
            }
        }
        history.push(className);
    }

    public List<String> getHistory() {
        return Arrays.asList(history.toArray(new String[0]));
    }

    private static class Wrapper {
        static final ActivityHistoryStack instance = new ActivityHistoryStack();
    }
}
