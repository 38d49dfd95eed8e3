/*
 * Limits Bluetooth enable prompts to one open at a time. Automatic prompts happen at most once per
 * visit, until the app pauses with no prompt open or Bluetooth is enabled.
 */
package com.eltetro.traccar.obd

internal class ObdBluetoothPromptPolicy {
  private var promptedThisVisit = false
  var pending = false
    private set

  fun begin(automatic: Boolean): Boolean {
    if (pending || (automatic && promptedThisVisit)) return false
    pending = true
    promptedThisVisit = true
    return true
  }

  fun completed() { pending = false }
  fun enabled() { promptedThisVisit = false }
  fun paused() { if (!pending) promptedThisVisit = false }
}
