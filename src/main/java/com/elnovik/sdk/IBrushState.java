/*
 * Brush state contract that also receives GATT callbacks: reset, accept or refuse a BrushDevice,
 * expose it and an int state, and take a listener.
 */
package com.elnovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import unnamed.BrushDevice;
import unnamed.BrushStateListener;
import unnamed.GattCallback;

public interface IBrushState extends GattCallback
{

    void reset();

    BrushDevice getHandle();

    boolean acceptHandle(BrushDevice handle);

    void setListener(BrushStateListener listener);

    @Retention(RetentionPolicy.SOURCE)
    @interface State
    {
    }

    int getState();
}
