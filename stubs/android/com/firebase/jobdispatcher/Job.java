// Stand-in for firebase-jobdispatcher (not served by any registry): a job and its builder.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job extends JobParameters {
    private final Class<? extends JobService> service;

    private Job(Builder builder) {
        super(builder.tag, builder.extras);
        this.service = builder.service;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private Bundle extras;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * No checks here, unlike firebase-jobdispatcher, whose build() throws when the tag or
         * service is missing.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
