/*
 * Stand-in for the Amlogic display driver calls of LVSurfaceViewAmlogic (a Robolectric shadow): it
 * keeps the last screen mode, virtual position and black screen policy, as the device would hold them.
 */
package standin;

import com.drataza.LVSurfaceViewAmlogic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LVSurfaceViewAmlogic.class)
public class ShadowLVSurfaceViewAmlogic extends org.robolectric.shadows.ShadowSurfaceView {

	public int screenMode = 0;
	public int[] virtualPosition = null;
	public int blackScreenPolicy = 0;

	@Implementation
	protected void _set_black_screen_policy(int policy) {
		blackScreenPolicy = policy;
	}

	@Implementation
	protected int _get_black_screen_policy() {
		return blackScreenPolicy;
	}

	@Implementation
	protected void _set_screen_mode(int mode) {
		screenMode = mode;
	}

	@Implementation
	protected void _set_virtual_position(int left, int top, int width, int height) {
		virtualPosition = new int[] { left, top, width, height };
	}
}
