package app.dispatch;

import com.valsafen.android.api.player.track.texttrack.TextTrackType;
import com.valsafen.android.api.source.TextTrackDescription;
import com.valsafen.android.internal.hesp.e0_2;
import com.valsafen.android.internal.hesp.k0_2;
import com.valsafen.android.internal.hesp.p0_2;

import java.util.EnumSet;

/**
 * Each instance is bound to one id, and a() switches on it. Ids 0 to 28 are listed; any other id,
 * negative ones included, falls to the default branch.
 */
public final class ServiceFactory implements T4.a_2 {
    public final int id;

    public ServiceFactory(int id) {
        this.id = id;
    }

    @Override
    public final Object a() {
        try {
            switch (this.id) {
                case 0:
                    return new ModeValue(0);
                case 1:
                    return new ModeValue(0);
                case 2:
                    return com.valsafen.android.internal.cast.d_2.a();
                case 3:
                    return com.valsafen.android.internal.cast.chromecast.b_2.a();
                case 4:
                    return com.valsafen.android.internal.integration.a_2.a();
                case 5:
                    return com.valsafen.android.internal.integration.b_2.a();
                case 6:
                    return com.valsafen.android.internal.integration.c_2.g();
                case 7:
                    return com.valsafen.android.internal.integration.c_2.h();
                case 8:
                    return com.valsafen.android.internal.player.invalid.b_2.a();
                case 9:
                    return new ModeValue(1);
                case 10:
                    return b4.l_2.e;
                case 11:
                    return new t4.q_2();
                case 12:
                    return b4.l_2.f;
                case 13:
                    return new t4.q_2();
                case 14:
                    return new t4.q_2();
                case 15:
                    return b4.l_2.g;
                case 16:
                    return new t4.q_2();
                case 17:
                    return new t4.q_2();
                case 18:
                    return new t4.q_2();
                case 19:
                    return new t4.q_2();
                case 20:
                    // Id 20 works only after the instance has been set; otherwise it throws a
                    // checked Exception, which the catch passes on unwrapped.
                    c4.a_2 platformActivityService = c4.a_2.u;
                    if (platformActivityService != null) {
                        return platformActivityService;
                    }
                    throw new Exception("Call `PlatformActivityService.ensureInitialized` first!");
                case 21:
                    TextTrackDescription.Companion companion = TextTrackDescription.Companion;
                    // Each call returns a new, modifiable EnumSet of four text track types.
                    return EnumSet.of(TextTrackType.NONE, TextTrackType.SRT, TextTrackType.TTML, TextTrackType.WEBVTT);
                case 22:
                    return com.valsafen.android.internal.drm.l_2.a();
                case 23:
                    return com.valsafen.android.internal.hesp.a_2.a();
                case 24:
                    return com.valsafen.android.internal.hesp.b_2.a();
                case 25:
                    return e0_2.a();
                case 26:
                    return e0_2.b();
                case 27:
                    return k0_2.a();
                case 28:
                    return p0_2.a();
                default:
                    return com.valsafen.android.internal.hesp.q_2.a();
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, reaches the caller with its original type.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so nothing is converted. The return type only lets
        // callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
