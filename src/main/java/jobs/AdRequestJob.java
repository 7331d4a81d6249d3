/*
 * Hands a serialized AdRequest from the extras to the bus field, but only when the storage's
 * collection contains the value the request returns from g().
 */
package jobs;

import android.os.Bundle;

import com.vungle.warren.AdRequest;
import com.vungle.warren.q0_2;

import java.util.Collection;

public class AdRequestJob implements JobRunner {

    public static final int TYPE_ID = 0;
    private final com.vungle.warren.c_2 bus;
    private final q0_2 adStorage;

    public AdRequestJob(com.vungle.warren.c_2 bus, q0_2 adStorage) {
        this.bus = bus;
        this.adStorage = adStorage;
    }

    @Override
    public int execute(Bundle bundle, JobCallback jobCallback) {
        AdRequest adRequest = (AdRequest) bundle.getSerializable("request");
        Collection<String> knownIds = this.adStorage.a();
        // A missing request, or one absent from the collection, returns 1 without touching the
        // bus.
        if (adRequest == null || !knownIds.contains(adRequest.g())) {
            return 1;
        }
        this.bus.K(adRequest);
        return 0;
    }
}
