/*
 * Shows how many uploads are still pending, read from the shared counter.
 */
package com.pixplicity.audiorecorder

import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.util.concurrent.Semaphore

internal fun RecordActivity.showSyncProgress(
    remaining: Ref.IntRef,
    semaphore: Semaphore
) {
    findViewById<TextView>(R.id.tv_syncing).text = getString(R.string.synchronizing_progress, remaining.element)
}
