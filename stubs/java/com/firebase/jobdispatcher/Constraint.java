// Stand-in for Firebase JobDispatcher's constraints (it needs Play services).
package com.firebase.jobdispatcher;

public class Constraint {
    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 2;
}
