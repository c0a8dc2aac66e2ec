// Stands in for the Realsil SDK's RealtekApplication: the Application base class the app extends.
package com.realsil.sdk.support;

import android.app.Application;

public class RealtekApplication extends Application {
}
