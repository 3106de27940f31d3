// Stand-in for the Flutter engine's TextureRegistry (io.flutter.view), which no registry serves:
// the members the plugin calls. The stand-in engine implements it.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
  SurfaceProducer createSurfaceProducer();

  interface SurfaceProducer {
    long id();

    Surface getSurface();

    int getWidth();

    int getHeight();

    void release();
  }
}
