// Stand-in for the TakePhoto library's InvokeListener (not served by the registry): asked before
// each call made on the TakePhoto proxy.
package org.devio.takephoto.permission;

import org.devio.takephoto.model.InvokeParam;

public interface InvokeListener {

    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
