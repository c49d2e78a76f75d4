// Stand-in for Firebase JobDispatcher's retry strategies (it needs Play services).
package com.firebase.jobdispatcher;

public class RetryStrategy {
    public static final int DEFAULT_EXPONENTIAL = 1;
}
