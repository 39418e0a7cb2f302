// Stand-in for Viewpoint's viewpoint.input.FreeCam: the detached free camera switch.
package viewpoint.input;

public final class FreeCam {
    public static boolean active;

    private FreeCam() {}
}
