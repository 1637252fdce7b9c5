/*
 * Declares no endpoints; getServerApi returns a Retrofit proxy of this empty interface.
 */
package app.aladin.VPNBD;

public interface ServerApi {
}
