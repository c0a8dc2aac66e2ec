// Stands in for androidx.databinding:viewbinding's ViewBinding (not served), which PermissionX's
// own dialogs use at run time.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
