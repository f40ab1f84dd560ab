/*
 * Loads the model's label names from an asset text file, one label per line in file order. It also
 * records the position of the fixed target label in that list.
 */
package com.pixplicity.pixmlhd

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class HotwordLabelInfo(context: Context) {
    private val TAG = HotwordLabelInfo::class.java.simpleName

    /**
     * Name of the label list file.
     */
    private val labelsFileName = "conv_labels.txt"
    val labels: List<String>
    val targetLabel = "hey-tj"
    val targetLabelIndex: Int

    init {

        labels = fetchLabels(context, labelsFileName)
        // indexOf gives -1 when the target label is absent from the file.
        targetLabelIndex = labels.indexOf(targetLabel)

        Log.d(TAG, "Loaded ${labels.size} labels: $labels")

    }

    private fun fetchLabels(context: Context, labelFile: String): List<String> {
        Log.i(TAG, "Reading labels from: $labelFile")

        val labels = ArrayList<String>()
        try {
            val reader = BufferedReader(InputStreamReader(context.assets.open(labelFile)))
            while (true) {
                // Blank lines are kept as labels, so list indexes match file lines.
                val labelLine = reader.readLine() ?: break
                labels.add(labelLine)
            }
            reader.close()
        } catch (e: IOException) {
            // A read failure surfaces as an unchecked exception from the constructor.
            throw RuntimeException("Problem reading label file!", e)
        }

        return labels
    }
}
