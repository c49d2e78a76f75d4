// Stand-in for Firebase JobDispatcher's Play services driver (Play services can't be had here):
// it starts the job's service at once, with the job's tag and extras.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    void schedule(Job job) {
        Intent intent = new Intent(context, job.service);
        intent.putExtra(JobService.EXTRA_TAG, job.tag);
        if (job.extras != null) {
            intent.putExtras(job.extras);
        }
        context.startService(intent);
    }
}
