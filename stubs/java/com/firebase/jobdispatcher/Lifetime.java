// Stand-in for Firebase JobDispatcher's lifetimes (it needs Play services).
package com.firebase.jobdispatcher;

public class Lifetime {
    public static final int FOREVER = 2;
}
