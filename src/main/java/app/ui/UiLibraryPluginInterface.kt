/*
 * The primary bundle is meant for the mainUI view's fragment, and the secondary one for every
 * other view's.
 */
package app.ui

import android.os.Bundle

/** Implemented by the host activity: the arguments of the Flutter views that ViewManager creates. */
interface UiLibraryPluginInterface {
    fun getPrimaryConfig(): Bundle
    fun getSecondaryConfig(): Bundle
}
