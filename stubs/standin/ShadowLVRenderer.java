/*
 * Stand-in for the native GL renderer behind LVRenderer (a Robolectric shadow): the host has no GPU
 * to draw on, so every renderer call does nothing and reports success.
 */
package standin;

import com.drataza.LVRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LVRenderer.class)
public class ShadowLVRenderer {

	@Implementation
	protected void nativeInit() {
	}

	@Implementation
	protected void nativeFinish() {
	}

	@Implementation
	protected void nativeFlushBuffers() {
	}

	@Implementation
	protected int nativeChangeSurface(int width, int height) {
		return 0;
	}

	@Implementation
	protected int nativeDraw() {
		return 0;
	}
}
