/*
 * Subclass of Android's RemoteException that adds nothing beyond a fixed serialization version id.
 */
package app.aladin.api;

import android.os.RemoteException;

public class SecurityRemoteException extends RemoteException {

    private static final long serialVersionUID = 1L;
}
