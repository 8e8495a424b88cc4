package saschpe.alphaplus.mobile.app

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Passes a completed task on to a Kotlin function
 */
internal class FunctionCompleteListener(private val callback: (task: Task<Any?>) -> Any?) :
    OnCompleteListener<Any?> {
    /**
     * The callback's return value is discarded.
     */
    override fun onComplete(task: Task<Any?>) {
        callback.invoke(task)
    }
}
