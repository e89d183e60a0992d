/*
 * Holds a shared static registry of objects keyed by integer, used to pass result callbacks across
 * Parcel round trips within one process.
 */
package com.ixlevan.wtl.service.command;

import java.util.HashMap;
import java.util.Map;

class CommandHandlerSrore {


    final static Map<Integer, Object> handlers = new HashMap<Integer, Object>();

    private static void onLocalSuccess(final long id) {
    }


    private static void onLocalFailed(final long id, final String errorMessage) {
    }

    private static void onRemoteSuccess(final long id, final int sipResponse) {
    }
}
