// Stand-in for the RenderScript support library (see RenderScript.java): the element type of an
// allocation. Every allocation here holds 32-bit ints, so it carries nothing.
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    public static Element I32(RenderScript rs) {
        return new Element();
    }
}
