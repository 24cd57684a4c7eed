// Stand-in for Google Play services Tasks (play-services-tasks): the completion callback. The
// stand-in Task calls it at once, since every stand-in Task is already complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
