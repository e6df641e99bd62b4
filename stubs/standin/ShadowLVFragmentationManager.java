/*
 * Stand-in for the native side of LVFragmentationManager (a Robolectric shadow): the default codec
 * mode is MediaCodec with tunnelling from API 16 on, software decoding before.
 */
package standin;

import com.drataza.lvmediaplayer.LVFragmentationManager;
import com.drataza.lvmediaplayer.LVMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LVFragmentationManager.class)
public class ShadowLVFragmentationManager {

	@Implementation
	protected static int _getDefaultCodecMode(int sdkVersionNumber) {
		return sdkVersionNumber >= 16 ? LVMediaPlayer.CODECS_TYPE_HW_MC_TU : LVMediaPlayer.CODECS_TYPE_SW;
	}
}
