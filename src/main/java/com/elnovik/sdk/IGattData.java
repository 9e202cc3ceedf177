package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;

import unnamed.Command;
import unnamed.GattCommand;

/**
 * Data exchanged with the handle over GATT.
 */
public interface IGattData extends Command
{
    /**
     * Both variants fill a caller-supplied list instead of returning one, so commands from several
     * data objects can be gathered into one list.
     */
    public interface Readable extends IGattData
    {
        /**
         * Fills the given list with all read commands, which can be used to
         * fetch data from the handle.
         *
         * @param list list to fill.
         */
        void getReadCommands(@NonNull List<GattCommand> list);
    }

    public interface Writable extends IGattData
    {
        /**
         * Fills the given list with all write commands.
         * @param list list to fill with commands.
         */
        void getWriteCommands(@NonNull List<GattCommand> list);
    }

}
