// Stand-in for Firebase JobDispatcher's job description (it needs Play services).
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Unlike Firebase JobDispatcher's Job, this one keeps only service, tag and extras; its builder
 * drops recurrence, retry, lifetime, replacement, trigger and constraints.
 */
public class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        extras = b.extras;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setRetryStrategy(int strategy) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replace) {
            return this;
        }

        public Builder setTrigger(Trigger.ExecutionWindow trigger) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
