/*
 * Stand-in for the maker's JCE provider, which is not to be had. It adds no service: nothing the
 * applet uses comes from it.
 */
package bcy.vgca.jce.provider;

public class vgcaProvider extends java.security.Provider {

    public vgcaProvider() {
        super("VGCA", 1.0, "stand-in, no services");
    }
}
