// The view accessors of layout activity_record, one extension property a view, as plain Kotlin:
// the Kotlin Android Extensions plugin that generated them does not exist for Maven.
package kotlinx.android.synthetic.main.activity_record

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.pixplicity.audiorecorder.R
import com.pixplicity.audiorecorder.views.CircleProgressBar

/**
 * Each accessor calls findViewById on every read and caches nothing, so keep a view in a local
 * when using it repeatedly. Reading one before setContentView, or against a layout without that
 * id, throws because the declared type is non-null.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * RecordActivityTest expects tv_instruction2 to be visible and to show text once an upload
 * succeeds.
 */
val Activity.tv_instruction0: TextView get() = findViewById(R.id.tv_instruction0)
val Activity.tv_instruction1: TextView get() = findViewById(R.id.tv_instruction1)
val Activity.tv_instruction2: TextView get() = findViewById(R.id.tv_instruction2)
val Activity.tv_instruction_intonation: TextView get() = findViewById(R.id.tv_instruction_intonation)
val Activity.tv_quote1: TextView get() = findViewById(R.id.tv_quote1)
val Activity.tv_quote2: TextView get() = findViewById(R.id.tv_quote2)
/**
 * Per RecordActivityTest, this is visible while a recording uploads and gone once the upload is
 * done.
 */
val Activity.pb_instruction2: ProgressBar get() = findViewById(R.id.pb_instruction2)
/**
 * The generic findViewById result is cast to the declared type, so if the layout holds a view of
 * another class, reading the property throws ClassCastException.
 */
val Activity.pb_recording: CircleProgressBar get() = findViewById(R.id.pb_recording)
val Activity.pb_recordings: ProgressBar get() = findViewById(R.id.pb_recordings)
val Activity.v_recording: View get() = findViewById(R.id.v_recording)
/**
 * RecordActivityTest records by holding this button down with touch events once it is enabled.
 */
val Activity.bt_rec: AppCompatButton get() = findViewById(R.id.bt_rec)
val Activity.bt_skip: AppCompatButton get() = findViewById(R.id.bt_skip)
val Activity.bt_delete: AppCompatImageButton get() = findViewById(R.id.bt_delete)
val Activity.bt_copy: AppCompatButton get() = findViewById(R.id.bt_copy)
val Activity.bt_finish: AppCompatButton get() = findViewById(R.id.bt_finish)
/**
 * The group that holds the five rb_dictionary_* buttons below.
 */
val Activity.rg_dictionary: RadioGroup get() = findViewById(R.id.rg_dictionary)
val Activity.rb_dictionary_positive: RadioButton get() = findViewById(R.id.rb_dictionary_positive)
val Activity.rb_dictionary_negative: RadioButton get() = findViewById(R.id.rb_dictionary_negative)
val Activity.rb_dictionary_random: RadioButton get() = findViewById(R.id.rb_dictionary_random)
val Activity.rb_dictionary_background: RadioButton get() = findViewById(R.id.rb_dictionary_background)
val Activity.rb_dictionary_conversation: RadioButton get() = findViewById(R.id.rb_dictionary_conversation)
val Activity.vg_record: ConstraintLayout get() = findViewById(R.id.vg_record)
/**
 * SyncTest expects vg_sync to be shown during the sync on entering and gone after it, with
 * vg_record visible from then on.
 */
val Activity.vg_sync: ConstraintLayout get() = findViewById(R.id.vg_sync)
val Activity.pb_sync_busy: ProgressBar get() = findViewById(R.id.pb_sync_busy)
val Activity.tv_syncing: TextView get() = findViewById(R.id.tv_syncing)
/**
 * Shown when an upload fails; tv_syncing then carries the count of failures.
 */
val Activity.bt_sync_retry: AppCompatButton get() = findViewById(R.id.bt_sync_retry)
