// Stand-in for Expo's module API (the Expo host runs only inside a React Native app): a module, its
// definition and the DSL that builds it, with only the members that this module calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionBuilder

abstract class Module {
  /** Set by the host before it calls any function. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

/** The module's name and its async functions by name, each taking the host's list of arguments. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val asyncFunctions = LinkedHashMap<String, suspend (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder { asyncFunctions[name] = it }
}
