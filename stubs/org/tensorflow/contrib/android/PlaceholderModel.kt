// Generator of the placeholder model src/main/assets/conv_frozen.pb, for the stand-in beside it:
// wav_data -> DecodeWav "decoded_sample_data" (its outputs are fed, so it never runs) -> mean
// absolute amplitude -> times a weight per label plus a bias -> Softmax "labels_softmax".
// Silence favours the first label (_silence_), loud audio the last one.
// Run: mvn -q compile exec:java -Dexec.mainClass=org.tensorflow.contrib.android.PlaceholderModel
package org.tensorflow.contrib.android

import java.io.File
import org.tensorflow.Graph
import org.tensorflow.op.Ops
import org.tensorflow.op.audio.DecodeWav
import org.tensorflow.types.TString

object PlaceholderModel {

    private val WEIGHTS = floatArrayOf(-20f, -5f, 5f, 10f, 20f)
    private val BIASES = floatArrayOf(4f, 2f, 0f, 0f, 0f)

    @JvmStatic
    fun main(args: Array<String>) {
        val target = File(args.firstOrNull() ?: "src/main/assets/conv_frozen.pb")
        Graph().use { graph ->
            val tf = Ops.create(graph)
            val wav = tf.withName("wav_data").placeholder(TString::class.java)
            val decoded = tf.withName("decoded_sample_data").audio.decodeWav(
                    wav, DecodeWav.desiredChannels(1L), DecodeWav.desiredSamples(16000L))
            val level = tf.math.mean(tf.math.abs(decoded.audio()), tf.constant(intArrayOf(0, 1)))
            val logits = tf.math.add(tf.math.mul(level, tf.constant(WEIGHTS)), tf.constant(BIASES))
            tf.withName("labels_softmax").nn.softmax(logits)
            target.writeBytes(graph.toGraphDef().toByteArray())
        }
    }
}
