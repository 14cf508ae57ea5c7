// Stand-in for the RenderScript support library, the device's compute runtime, which ships only with
// the Android SDK's build tools and runs scripts in native code. Here the scripts' kernels run in Java
// on the calling thread; this class only gives them a context.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }
}
