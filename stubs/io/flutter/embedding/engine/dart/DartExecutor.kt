// Stand-in for Flutter's DartExecutor (not served): it holds the messenger of the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's DartExecutor, this one is not itself a messenger and only holds one.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
