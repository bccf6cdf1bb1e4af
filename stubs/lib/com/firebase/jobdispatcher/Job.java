// Stand-in for the unserved Firebase JobDispatcher (com.firebase:firebase-jobdispatcher): what to run
// (a JobService), under which tag, when and under which constraints.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final int lifetime;
    final boolean replaceCurrent;
    final Trigger trigger;
    final int constraints;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        lifetime = builder.lifetime;
        replaceCurrent = builder.replaceCurrent;
        trigger = builder.trigger;
        constraints = builder.constraints;
        extras = builder.extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private int lifetime;
        private boolean replaceCurrent;
        private Trigger trigger;
        private int constraints;
        private Bundle extras;

        Builder() {
        }

        public Builder addConstraint(int constraint) {
            constraints |= constraint;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * This build does no checks. The library's build validates the job and throws when no
         * service or tag was set.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
