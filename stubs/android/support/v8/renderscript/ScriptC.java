// Stand-in for the RenderScript support library (see RenderScript.java): the base of the classes
// reflected from scripts, whose kernels run in Java here.
package android.support.v8.renderscript;

public class ScriptC {
    protected ScriptC(RenderScript rs) {
    }
}
