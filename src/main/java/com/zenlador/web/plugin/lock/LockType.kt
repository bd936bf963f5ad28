/*
 * Selects how the lock aspect reacts to a busy lock: WAIT blocks, CANCEL fails fast.
 */
package com.zenlador.web.plugin.lock

enum class LockType {
    WAIT,
    CANCEL;
}
