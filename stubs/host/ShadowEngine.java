/*
 * Stand-in for the game's native engine, a host that is not here: it receives what
 * DFGodLikeLoginActivity.nativeJsonParsing hands it, prints it and keeps it.
 */
package host;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import com.zentelio.soulgauge.godlike.DFGodLikeLoginActivity;

@Implements(DFGodLikeLoginActivity.class)
public class ShadowEngine extends ShadowActivity {
	public static final List<String> received = new ArrayList<>();

	@Implementation
	protected static void nativeJsonParsing(String JsonString) {
		System.out.println("engine nativeJsonParsing : " + JsonString);
		received.add(JsonString);
	}

	@Resetter
	public static void clear() {
		received.clear();
	}
}
