// Stand-in for the Flutter engine's ActivityPluginBinding: the activity that hosts the engine.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Flutter's binding is an interface that also registers activity result listeners.
 */
class ActivityPluginBinding(val activity: Activity)
