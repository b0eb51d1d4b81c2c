/*
 * Process-wide singleton that builds one FlutterEngine per named view. It records that engine in
 * engines and in FlutterEngineCache under the same name, then returns a FlutterFragment bound to
 * it through the cache. The configs must be set before createFragment, because the fragment copies
 * whichever config applies at creation; a config still null adds nothing.
 */
package app.ui.manager

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

/** Starts one Flutter engine per view and keeps them by entry-point name. */
class ViewManager private constructor() {
    private var primaryConfig: Bundle? = null
    private var secondaryConfig: Bundle? = null
    val engines = HashMap<String, FlutterEngine>()

    fun setPrimaryConfig(config: Bundle) {
        primaryConfig = config
    }

    fun setSecondaryConfig(config: Bundle) {
        secondaryConfig = config
    }

    /** Starts an engine for entry point [name]; its fragment gets the primary config for "mainUI". */
    fun createFragment(activity: Activity, name: String): FlutterFragment {
        val engine = FlutterEngine(activity)
        // A repeated name overwrites the earlier entry in both maps.
        engines[name] = engine
        FlutterEngineCache.getInstance().put(name, engine)
        val fragment = FlutterFragment.withCachedEngine(name).build()
        (if (name == "mainUI") primaryConfig else secondaryConfig)?.let { fragment.requireArguments().putAll(it) }
        return fragment
    }

    companion object {
        private val instance = ViewManager()
        @JvmStatic fun getInstance() = instance
    }
}
