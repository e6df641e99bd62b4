/*
 * Stand-in for the native memory manager behind LVMemoryManager (a Robolectric shadow): the current
 * allocation is the JVM heap in use since start, and a dump prints it.
 */
package standin;

import com.drataza.lvmediaplayer.LVMemoryManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LVMemoryManager.class)
public class ShadowLVMemoryManager {

	private static String buildName = null;
	private static long baseline = 0;

	private static long heapInUse() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	@Implementation
	protected static void native_start(String name) {
		buildName = name;
		// Garbage left by earlier work is collected first, so a later collection cannot take the
		// heap in use below the baseline.
		System.gc();
		baseline = heapInUse();
	}

	@Implementation
	protected static int native_getCurrentAlloc() {
		return buildName == null ? 0 : (int) Math.max(0, heapInUse() - baseline);
	}

	@Implementation
	protected static void native_dump() {
		System.out.println("LVMemoryManager[" + buildName + "] current allocation: " + native_getCurrentAlloc());
	}

	@Implementation
	protected static void native_cleanup() {
		buildName = null;
		baseline = 0;
	}
}
