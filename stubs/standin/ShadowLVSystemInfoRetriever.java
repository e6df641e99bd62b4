/*
 * Stand-in for the native side of LVSystemInfoRetriever (a Robolectric shadow): the codec type is
 * the system info's codec type exception when known, else the default type, and the Amlogic decoder
 * is enabled for the Amlogic codec type.
 */
package standin;

import com.drataza.LVSystemInfoRetriever;
import com.drataza.lvmediaplayer.LVMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LVSystemInfoRetriever.class)
public class ShadowLVSystemInfoRetriever {

	@Implementation
	protected static boolean _isAmlogicDecoderEnabled(Object systemInfo) {
		return ShadowLVMediaPlayer.codecsType(systemInfo) == LVMediaPlayer.CODECS_TYPE_AML;
	}

	@Implementation
	protected static int _getCodecsType(Object systemInfo) {
		return ShadowLVMediaPlayer.codecsType(systemInfo);
	}
}
