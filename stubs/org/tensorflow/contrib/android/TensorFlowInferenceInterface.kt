// Stand-in for TensorFlow Android's TensorFlowInferenceInterface, whose AAR holds only native code
// for Android devices: the same name and the members HotwordDetector calls, handing the work to
// TensorFlow Java. Feeds are kept until run(), which fetches the named outputs.
package org.tensorflow.contrib.android

import android.content.res.AssetManager
import org.tensorflow.Graph
import org.tensorflow.Result
import org.tensorflow.Session
import org.tensorflow.Tensor
import org.tensorflow.ndarray.Shape
import org.tensorflow.ndarray.buffer.DataBuffers
import org.tensorflow.proto.GraphDef
import org.tensorflow.types.TFloat32
import org.tensorflow.types.TInt32

class TensorFlowInferenceInterface(assetManager: AssetManager, model: String) {

    private val graph = Graph()
    private val session: Session
    private val feeds = LinkedHashMap<String, Tensor>()
    private var outputs: Result? = null

    init {
        // This stub only opens the model from assets; the real class also falls back to reading a
        // plain file path when the name lacks the asset prefix.
        val assetName = model.removePrefix(ASSET_FILE_PREFIX)
        graph.importGraphDef(GraphDef.parseFrom(assetManager.open(assetName).use { it.readBytes() }))
        session = Session(graph)
    }

    fun feed(inputName: String, src: IntArray, vararg dims: Long) {
        feed(inputName, TInt32.tensorOf(Shape.of(*dims), DataBuffers.of(src, true, true)))
    }

    fun feed(inputName: String, src: FloatArray, vararg dims: Long) {
        feed(inputName, TFloat32.tensorOf(Shape.of(*dims), DataBuffers.of(src, true, true)))
    }

    private fun feed(inputName: String, tensor: Tensor) {
        feeds.put(inputName, tensor)?.close()
    }

    fun run(outputNames: Array<String>) {
        outputs?.close()
        val runner = session.runner()
        feeds.forEach { (name, tensor) -> runner.feed(name, tensor) }
        outputNames.forEach { runner.fetch(it) }
        try {
            outputs = runner.run()
        } finally {
            feeds.values.forEach { it.close() }
            feeds.clear()
        }
    }

    fun fetch(outputName: String, dst: FloatArray) {
        val tensor = outputs?.get(outputName)?.orElse(null) as? TFloat32
                ?: throw IllegalStateException("Output $outputName was not fetched by run()")
        tensor.copyTo(DataBuffers.of(dst, false, false))
    }

    companion object {
        private const val ASSET_FILE_PREFIX = "file:///android_asset/"
    }
}
