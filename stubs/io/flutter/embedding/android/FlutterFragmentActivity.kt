// Stand-in for Flutter's Android embedding: the activity starts its own engine, and a fragment
// attaches a cached engine to its activity. Neither renders anything.
package io.flutter.embedding.android

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterFragmentActivity : FragmentActivity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        flutterEngine.plugins.attachToActivity(this)
    }
}

class FlutterFragment : Fragment() {
    lateinit var flutterEngine: FlutterEngine

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing cached engine fails here with NullPointerException; Flutter's fragment throws
        // IllegalStateException.
        flutterEngine = FlutterEngineCache.getInstance().get(requireArguments().getString("cached_engine_id"))!!
        flutterEngine.plugins.attachToActivity(requireActivity())
    }

    class CachedEngineFragmentBuilder(private val engineId: String) {
        fun build() = FlutterFragment().apply { arguments = Bundle().apply { putString("cached_engine_id", engineId) } }
    }

    companion object {
        @JvmStatic fun withCachedEngine(engineId: String) = CachedEngineFragmentBuilder(engineId)
    }
}
