/*
 * Thread-safe counter that signals once, when a fixed number of advances is reached.
 */
package com.obvevio.android.utils;

public class CountTrigger {
    private int count;
    private int target;

    public CountTrigger(int target) {
        this.count = 0;
        this.target = target;
    }

    /**
     * Returns true only on the call that makes count equal target; with target 3 the calls return
     * false, false, true, then false again.
     */
    public synchronized boolean advance() {
        this.count++;
        return target == count;
    }
}
