/*
 * Told when a service task begins and when it ends.
 */
package com.priterex.replaykit.interfaces;

public interface IServiceTaskStatusListener {
    void onServiceTaskStarted();

    void onServiceTaskEnded();
}
