package jobs;

import android.os.Bundle;

/**
 * Runs one job from its extras bundle. The implementations here return 0, 1 or 2.
 */
public interface JobRunner {

    int execute(Bundle bundle, JobCallback jobCallback);
}
