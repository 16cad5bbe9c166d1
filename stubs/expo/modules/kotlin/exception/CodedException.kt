// Stand-in for Expo's coded exceptions (the Expo host runs only inside a React Native app): the host
// rejects a call's promise with the code and message.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("REACT_CONTEXT_LOST", "The React context has been lost", null)
}
