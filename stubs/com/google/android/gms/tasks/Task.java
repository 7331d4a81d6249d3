// Stand-in for Google Play services Tasks (play-services-tasks, not on the classpath here): the result of
// the Firebase stand-ins' calls. Their tasks are complete when returned; as with the real API, each
// listener is posted to the main thread and runs when its Looper next runs.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
