// Stand-in for Expo's app context (the Expo host runs only inside a React Native app): what the host
// hands a module, with only the members that this module reads.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
