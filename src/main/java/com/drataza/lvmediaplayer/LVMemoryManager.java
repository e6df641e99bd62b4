/*
 * Forwards start, dump, current-allocation and cleanup calls to static native functions, so all
 * instances share one native state.
 */
package com.drataza.lvmediaplayer;

import com.drataza.LVLibraryLoader;

public class LVMemoryManager {
    private static boolean libraryLoaded = false;

    static {
    	// The native libraries load once, when the class is first initialized and before any
    	// instance method can call into them; the result is kept in libraryLoaded.
    	libraryLoaded = LVLibraryLoader.loadLibraries();
    }

    public void start(String buildName) {
        native_start(buildName);
    }

    public int getCurrentAlloc() {
        return native_getCurrentAlloc();
    }

    public void dump() {
        native_dump();
    }
    
    public void cleanup() {
        native_cleanup();
    }

    private static final native void native_start(String buildName);
    private static final native void native_dump();
    private static final native int native_getCurrentAlloc();
    private static final native void native_cleanup();
}
