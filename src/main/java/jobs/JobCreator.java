/*
 * Maps a job tag string to a runner, throwing UnknownTagException when unmatched.
 */
package jobs;

import com.vungle.warren.tasks.UnknownTagException;

public interface JobCreator {

    JobRunner create(String str) throws UnknownTagException;
}
