/*
 * Supplies a fresh popup content view each time PopupHelper shows one.
 */
package com.renterel.app.view.common.popup;

import android.content.Context;
import android.view.View;

public interface ViewFactory {
    View createView(Context context);
}
