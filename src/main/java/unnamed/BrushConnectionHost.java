/*
 * Callbacks that connection states use to schedule and cancel delayed tasks and to replace the
 * host's current state.
 */
package unnamed;

import com.elnovik.sdk.IBrushState;

interface BrushConnectionHost {
    void postDelayed(Runnable runnable, long delayMillis);

    void cancelPending(Runnable runnable);

    boolean isActive();

    void setBrushState(IBrushState iBrushState);
}
