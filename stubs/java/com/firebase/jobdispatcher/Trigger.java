// Stand-in for Firebase JobDispatcher's triggers (it needs Play services).
package com.firebase.jobdispatcher;

/**
 * Only stores the window's start and end.
 */
public class Trigger {
    public static class ExecutionWindow {
        final int start;
        final int end;

        ExecutionWindow(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public static ExecutionWindow executionWindow(int windowStart, int windowEnd) {
        return new ExecutionWindow(windowStart, windowEnd);
    }
}
