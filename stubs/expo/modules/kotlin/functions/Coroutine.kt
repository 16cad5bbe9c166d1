// Stand-in for Expo's coroutine functions (the Expo host runs only inside a React Native app): binds a
// suspend lambda of 1 or 3 arguments to the function named by AsyncFunction(…).
package expo.modules.kotlin.functions

class AsyncFunctionBuilder(internal val register: (suspend (List<Any?>) -> Any?) -> Unit)

@Suppress("UNCHECKED_CAST")
infix fun <P0, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) = register { body(it[0] as P0) }

@Suppress("UNCHECKED_CAST")
infix fun <P0, P1, P2, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1, P2) -> R) =
  register { body(it[0] as P0, it[1] as P1, it[2] as P2) }
