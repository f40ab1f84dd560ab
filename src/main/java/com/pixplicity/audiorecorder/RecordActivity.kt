/*
 * Runs the keyword-recording session in which a subject holds a button to record prompted words as
 * labelled audio samples. onCreate builds the subject and confirmation identifiers, wires
 * press-and-hold recording and picks the first word. Each press creates an AudioRecording that
 * goes into the shared curRecordings list; stopRecording either discards a take that is too short
 * or passes it to submitStoppedRecording on the main thread. In the demo flavor, nextWord moves a
 * persisted index through keyword prompts, one conversation prompt and one timed background-noise
 * take. After that, showConfirmation compares the upload counters with submissionCount before it
 * shows the final confirmation code.
 */
package com.pixplicity.audiorecorder

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.pixplicity.audiorecorder.audio.AudioRecorder
import com.pixplicity.audiorecorder.doSync as syncRecordings
import com.pixplicity.audiorecorder.models.AudioRecording
import com.pixplicity.audiorecorder.models.Word
import com.pixplicity.audiorecorder.util.ShareUtil
import com.pixplicity.audiorecorder.util.setEnabledAlpha
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.activity_record.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.LinkedList
import java.util.Random
import kotlin.math.min

/**
 * The public counters, the recording list and the database references are left open so that upload
 * and sync code outside this class can read and update them.
 */
class RecordActivity : BaseActivity() {

    companion object {
        val TAG = RecordActivity::class.java.simpleName
        const val EXTRA_NAME = "name"

        /**
         * Matched in onRequestPermissionsResult to recognise the reply to the microphone request
         * made in audioStart.
         */
        private const val PERMISSION_REQUEST_RECORD_AUDIO = 1001
        private const val RECORDINGS_BACKGROUND_NOISE = 1
        private const val RECORDINGS_CONVERSATION = 1
        /**
         * These labels tag recordings, and the background label also changes behaviour: the touch
         * listener ignores finger release for it, and startRecording stops it on a timer instead.
         */
        private const val LABEL_BACKGROUND = "_background_noise_"
        private const val LABEL_CONVERSATION = "_conversation_"

        /**
         * Five of the seven entries are the same phrase, so once this dictionary is chosen that
         * phrase is picked with probability 5/7.
         */
        private val DICTIONARY_POSITIVE = arrayOf(
                /* Positive keywords; repeated entries are picked more often */
                Word("hey, TJ", "hey-tj"),
                Word("hey, TJ", "hey-tj"),
                Word("hey, TJ", "hey-tj"),
                Word("hey, TJ", "hey-tj"),
                Word("hey, TJ", "hey-tj"),
                Word("hey, Pix-bot", "hey-pix-bot"),
                Word("hey, Pixie", "hey-pixie")
        )
        /**
         * In the demo flavor this list is chosen when the roll falls in [0.4, 0.8), which is 40%
         * of the keyword prompts.
         */
        private val DICTIONARY_NEGATIVE = arrayOf(
                Word("hey", "hey"),
                Word("hi", "hi"),
                Word("TJ", "tj"),
                Word("hey ted", "hey-ted"),
                Word("hey joe", "hey-joe"),
                Word("hey Siri", "hey-siri"),
                Word("hey Cortana", "hey-cortana"),
                Word("hi nancy", "hi-nancy"),
                Word("the Xbox", "the-xbox"),
                Word("I fixed it", "i-fixed-it")
        )

        /**
         * Reachable only in the demo flavor, at 10% of keyword prompts, because currentDictionary
         * has no radio button for it.
         */
        private val DICTIONARY_PREFERRED = arrayOf(
            Word("abort"),
            Word("cancel"),
            Word("stop"),
            Word("no"),
            Word("yes"),
            Word("Good morning", "good-morning"),
            Word("Good afternoon", "good-afternoon"),
            Word("Good evening", "good-evening"),
            Word("Goodbye", "goodbye"),
            Word("Shine bright!", "shine-bright")
        )

        /**
         * Takes the remaining 10% of demo keyword prompts; a few words here also appear in the
         * preferred list.
         */
        private val DICTIONARY_RANDOM = arrayOf(
            Word("backward"),
            Word("bed"),
            Word("bird"),
            Word("cat"),
            Word("dog"),
            Word("down"),
            Word("eight"),
            Word("five"),
            Word("follow"),
            Word("forward"),
            Word("four"),
            Word("go"),
            Word("happy"),
            Word("house"),
            Word("learn"),
            Word("left"),
            Word("marvin"),
            Word("nine"),
            Word("no"),
            Word("off"),
            Word("on"),
            Word("one"),
            Word("right"),
            Word("seven"),
            Word("sheila"),
            Word("six"),
            Word("stop"),
            Word("three"),
            Word("tree"),
            Word("two"),
            Word("up"),
            Word("visual"),
            Word("wow"),
            Word("yes"),
            Word("zero")
        )

        /**
         * Holds a single entry, so the background step always yields this label.
         */
        private val DICTIONARY_BACKGROUND = arrayOf(
            Word("(background noise)", LABEL_BACKGROUND)
        )

        /**
         * Also a single entry; in the demo it is used only at index 100.
         */
        private val DICTIONARY_CONVERSATION = arrayOf(
            Word(
                "This is a longer piece of text that I'm reading out loud. This is the second to last step and I'm almost done. After this, all I need to do is record some background noise and the test is complete!",
                LABEL_CONVERSATION
            )
        )

        /**
         * An entry is drawn for every word, but it is shown only when the positive dictionary is
         * active.
         */
        private val INTONATIONS = arrayOf(
                R.string.intonation_curious,
                R.string.intonation_frustrated,
                R.string.intonation_normal,
                R.string.intonation_happy,
                R.string.intonation_tired,
                R.string.intonation_angry
        )
    }

    private lateinit var audioRecorder: AudioRecorder
    /**
     * Built during construction with a reference to this activity, and handed to AudioRecorder in
     * onCreate.
     */
    private val audioCallback =
            RecordActivityAudioCallback(this)

    /**
     * Set on each press and compared in stopRecording, which drops takes shorter than 350 ms.
     */
    private var timePressedMs = 0L
    /**
     * Has the form "<name>-<ANDROID_ID>" and is attached to every AudioRecording.
     */
    lateinit var subjectName: String
    private lateinit var confirmationCode: String
    /**
     * The number of advanced prompts in the demo, persisted under KEY_COUNT. Values 0–99 are
     * keywords, 100 is the conversation, 101 is background noise, and 102 or more means done.
     */
    private var demoRecordingIndex: Int = 0
    /**
     * demoIsCompleted is set once the index passes the last step. demoFinished is set only after
     * the confirmation screen appears, and it switches onBackPressed to the reset dialog.
     */
    private var demoIsCompleted: Boolean = false
    private var demoFinished: Boolean = false
    private lateinit var currentWord: Word
    /**
     * Cleared for the one-second pause before the background step, then set again.
     */
    var hasWord: Boolean = false
    var lastRecording: AudioRecording? = null
    /**
     * Always accessed inside synchronized(curRecordings); stopRecording acts on the newest entry.
     */
    var curRecordings = LinkedList<AudioRecording>()
    private var random = Random()
    /**
     * showConfirmation treats submissions as pending while success + failure < submissionCount.
     */
    var submissionCount = 0
    var uploadSuccessCount = 0
    var uploadFailureCount = 0

    val storageRef = FirebaseStorage.getInstance().reference
    val dbRef: DatabaseReference = FirebaseDatabase.getInstance().reference.child("keywords")

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        setSupportActionBar(toolbar)

        // getStringExtra may return null, and string templates then insert the text "null".
        val name = this.intent.getStringExtra(EXTRA_NAME)
        val id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        Prefs.putString(MainActivity.KEY_NAME, name)
        this.subjectName = "$name-$id"
        // Requires ANDROID_ID to have at least four characters, or substring throws.
        this.confirmationCode = "$name-${id.substring(0,4)}"
        tv_instruction0.text = getString(R.string.user, this.subjectName)

        // Starts disabled; nextWord enables it again once a word is set.
        bt_rec.setEnabledAlpha(false)
        // Returning true consumes every event, so recording lasts exactly as long as the press.
        // Release does not stop a background take, because its coroutine stops it.
        bt_rec.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if(currentWord.label != LABEL_BACKGROUND) {
                        stopRecording()
                    }
                }
            }
            true
        }
        // The demo hides manual skip and delete, so progress moves only through the flow, and the
        // bar maximum of 102 matches the final index.
        if (BuildConfig.FLAVOR == MainActivity.FLAVOR_DEMO) {
            bt_skip.visibility = View.INVISIBLE
            bt_delete.visibility = View.INVISIBLE
            pb_recordings.visibility = View.VISIBLE
            tv_instruction0.visibility = View.INVISIBLE
            pb_recordings.max = 102
        } else {
            bt_skip.setOnClickListener {
                nextWord(true)
            }
            bt_delete.setOnClickListener(RecordDeleteClickListener(this))
        }
        // Clicking any radio child draws a fresh word from the newly checked dictionary without
        // advancing.
        if (BuildConfig.FLAVOR == MainActivity.FLAVOR_INTERNAL) {
            GlobalScope.launch(Dispatchers.Main) {
                rg_dictionary.visibility = View.VISIBLE
            }
            for (i in 0 until rg_dictionary.childCount) {
                rg_dictionary.getChildAt(i).setOnClickListener {
                    this@RecordActivity.nextWord(false)
                }
            }
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                rg_dictionary.visibility = View.GONE
            }
        }
        // Restores saved progress so that a restarted demo resumes where it stopped.
        this.demoRecordingIndex = Prefs.getInt(MainActivity.KEY_COUNT, this.demoRecordingIndex)
        // Must run before any touch, because the touch handlers read currentWord.
        nextWord(false)
        // The lateinit recorder has to be assigned here, before onStart calls audioStart.
        audioRecorder = AudioRecorder(3000, audioCallback)
        doSync()
    }

    fun doSync() {
        // Launched on the default dispatcher, so syncing runs off the main thread.
        GlobalScope.launch { syncRecordings() }
    }

    override fun onStart() {
        super.onStart()
        // The microphone starts in onStart and stops in onStop, so it runs only while the activity
        // is visible.
        audioStart()
    }

    override fun onStop() {
        audioStop()
        super.onStop()
    }

    override fun onBackPressed() {
        // After completion, confirming clears the saved name and count, so the next session starts
        // at index 0.
        if (demoFinished) {
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_exit_confirmed))
                    .setPositiveButton(getString(R.string.dialog_exit_confirmed_positive)) { _, _ ->
                        Prefs.remove(MainActivity.KEY_NAME)
                        Prefs.remove(MainActivity.KEY_COUNT)

                        startActivity(Intent(this, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        })
                        finish()
                    }
                    .setNegativeButton(getString(R.string.dialog_exit_confirmed_negative), ExitConfirmedNoOpListener)
                    .setCancelable(false)
                    .create()
                    .show()
        } else {
            // Before completion, progress stays in Prefs, so leaving here lets the session resume
            // later.
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_exit))
                    .setPositiveButton(getString(R.string.dialog_exit_positive)) { dialog, which ->
                        super.onBackPressed()
                    }
                    .setNegativeButton(getString(R.string.dialog_exit_negative), ExitNoOpListener)
                    .create()
                    .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
            // The grant array may be empty if the request was interrupted, and that case counts as
            // a denial, which closes the activity.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audioStart()
            } else {
                Toast.makeText(this, getString(R.string.error_microphone_permission), Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun audioStart() {
        // If permission is missing, only the request is made; a grant brings control back through
        // onRequestPermissionsResult to this method.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    PERMISSION_REQUEST_RECORD_AUDIO)
        } else {
            audioRecorder.start()
        }
    }

    private fun audioStop() {
        audioRecorder.stop()
    }

    private fun startRecording() {
        timePressedMs = System.currentTimeMillis()
        setBusy(true)
        // Each press makes a new recording labelled with the current word, and lastRecording lets
        // the delete button act on it.
        val recording = AudioRecording(this, currentWord.label, subjectName = subjectName)
        lastRecording = recording
        bt_delete.setEnabledAlpha(lastRecording != null)
        recording.open()
        synchronized(curRecordings) {
            curRecordings.add(recording)
        }
        // Automatically stop long samples
        if (currentWord.label == LABEL_BACKGROUND) {
            bt_rec.setEnabledAlpha(false)
            GlobalScope.launch(Dispatchers.Main) {
                for (i in 0..10000 step 100) {
                    delay(100)
                    pb_recording.progress = i
                    if (i == 10000) {
                        stopRecording()
                        return@launch
                    }
                }
            }
        }
    }
    fun stopRecording(showErrors: Boolean = true) {
        // Reads the newest recording under the same lock that startRecording uses when it adds
        // one.
        val curRecording = synchronized(curRecordings) { curRecordings.lastOrNull() }
        val curTimeMs = System.currentTimeMillis()
        // For example, a press at 1000 ms and a release at 1300 ms gives 300 ms, which is below
        // 350, so the take is discarded and removed.
        if (curTimeMs - timePressedMs < 350) {
            // Too short; discard it
            setBusy(false)
            if (curRecording != null) {
                curRecording.discard()
                synchronized(curRecordings) {
                    curRecordings.remove(curRecording)
                }
            }
            // Callers can pass false to discard silently without the dialog.
            if (showErrors) {
                val b = AlertDialog.Builder(this)
                b.setMessage(getString(R.string.dialog_audio_too_short))
                        .setNeutralButton(getString(R.string.dialog_audio_too_short_positive), AudioTooShortNoOpListener)
                        .create()
                        .show()
            }
        } else if (curRecording != null) {
            // Hides the prompt and shows a spinner until submission finishes; nextWord restores
            // these views.
            v_recording.visibility = View.INVISIBLE
            bt_rec.setEnabledAlpha(false)
            tv_instruction2.visibility = View.INVISIBLE
            tv_quote1.visibility = View.INVISIBLE
            tv_quote2.visibility = View.INVISIBLE
            pb_recording.visibility = View.GONE
            pb_instruction2.visibility = View.VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                submitStoppedRecording(curRecording, showErrors)
            }
        }
    }

    /**
     * Passing true changes only the indicator and the icon, while false also enables the button
     * again.
     */
    fun setBusy(busy: Boolean) {
        if (busy) {
            v_recording.visibility = View.VISIBLE
            bt_rec.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.ic_stop), null, null)
        } else {
            v_recording.visibility = View.INVISIBLE
            bt_rec.setEnabledAlpha(true)
            bt_rec.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.ic_mic), null, null)
        }
    }

    /**
     * advance matters only in the demo flavor, where true increments and persists the index.
     * Outside the demo the word is simply redrawn.
     */
    fun nextWord(advance: Boolean = false) {
        tv_instruction2.visibility = View.VISIBLE
        tv_quote1.visibility = View.VISIBLE
        tv_quote2.visibility = View.VISIBLE
        pb_instruction2.visibility = View.GONE
        pb_recording.visibility = View.GONE
        bt_rec.setEnabledAlpha(true)
        // A fresh Random is used for the dictionary roll, separate from the random field that
        // picks words.
        val rand = Random().nextFloat()
        hasWord = true
        val dictionary = if (BuildConfig.FLAVOR == MainActivity.FLAVOR_DEMO) {
            if (advance) Prefs.putInt(MainActivity.KEY_COUNT, ++demoRecordingIndex)
            pb_recordings.progress = min(demoRecordingIndex, 102)
            // This gives noiseStart = 100, loud = 101 and last = 102. For example, index 57 gives
            // a keyword, 100 the conversation, 101 background noise, and 102 completion.
            val noiseStart = 100
            val loud = noiseStart + 1
            val last = loud + 1
            when {
                // The thresholds split keyword prompts 40% positive, 40% negative, 10% preferred
                // and 10% random.
                demoRecordingIndex < noiseStart -> when {
                    rand < 0.4f -> DICTIONARY_POSITIVE
                    rand < 0.8f -> DICTIONARY_NEGATIVE
                    rand < 0.9f -> DICTIONARY_PREFERRED
                    else -> DICTIONARY_RANDOM
                }
                demoRecordingIndex < loud -> DICTIONARY_CONVERSATION
                // Sets up the timed background take and holds the button disabled for one second
                // before the user may start it.
                demoRecordingIndex < last -> {
                    tv_instruction1.text = getString(R.string.instructions_page3)
                    tv_instruction2.visibility = View.INVISIBLE
                    tv_quote1.visibility = View.GONE
                    tv_quote2.visibility = View.GONE
                    pb_recording.visibility = View.VISIBLE
                    pb_recording.max = 10000
                    bt_rec.text = "Start"
                    hasWord = false
                    bt_rec.setEnabledAlpha(false)
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(1000)
                        this@RecordActivity.hasWord = true
                        bt_rec.setEnabledAlpha(true)
                    }
                    DICTIONARY_BACKGROUND
                }
                else -> {
                    this@RecordActivity.demoIsCompleted = true
                    showConfirmation()
                    return // No need to continue
                }
            }
        } else {
            currentDictionary()
        }
        Log.d(TAG, "currentDictionary(): ${dictionary.contentToString()}")
        // The pick is uniform over entries, so any weighting comes only from duplicates.
        currentWord = dictionary[random.nextInt(dictionary.size)]
        tv_instruction2.text = currentWord.word
        val intonation = INTONATIONS[random.nextInt(INTONATIONS.size)]
        // contentEquals compares the arrays element by element, so an intonation hint appears only
        // for the positive list.
        if (dictionary.contentEquals(DICTIONARY_POSITIVE)) {
            tv_instruction_intonation.visibility = View.VISIBLE
            tv_instruction_intonation.text = getString(intonation)
        } else {
            tv_instruction_intonation.visibility = View.GONE
        }
    }

    /**
     * Returns false and restores the record view while the demo is unfinished, and returns true in
     * every other case.
     */
    fun showConfirmation(): Boolean {
        if (!this@RecordActivity.demoIsCompleted) {
            vg_sync.visibility = View.GONE
            vg_record.visibility = View.VISIBLE
            return false
        } else {
            // For example, submissionCount 102, success 99 and failure 1 leaves 2 pending, so the
            // sync view shows 2.
            if (this.uploadSuccessCount + this.uploadFailureCount < submissionCount) {
                Log.d(TAG, "sync while ${this.uploadSuccessCount} + ${this.uploadFailureCount} < $submissionCount")
                vg_sync.visibility = View.VISIBLE
                vg_record.visibility = View.GONE
                pb_sync_busy.visibility = View.VISIBLE
                tv_syncing.text = getString(R.string.synchronizing_progress, submissionCount - (this.uploadSuccessCount + this.uploadFailureCount))
                bt_sync_retry.visibility = View.GONE
            } else if (this.uploadFailureCount > 0) {
                // Once every upload has reported but some failed, a sync is triggered again; the
                // counters are not reset here.
                doSync()
            } else {
                vg_sync.visibility = View.GONE
                vg_record.visibility = View.VISIBLE
                tv_instruction1.text = getString(R.string.confirmation_message)
                tv_instruction2.text = this@RecordActivity.confirmationCode
                tv_quote1.visibility = View.GONE
                tv_quote2.visibility = View.GONE
                bt_rec.visibility = View.GONE
                bt_delete.visibility = View.GONE
                bt_skip.visibility = View.GONE
                bt_copy.visibility = View.VISIBLE
                // Copies the code under the clip label "label" and confirms with a toast.
                bt_copy.setOnClickListener {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("label", this@RecordActivity.confirmationCode)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, getString(R.string.copied_to_clipboard, this@RecordActivity.confirmationCode), Toast.LENGTH_LONG).show()
                }
                bt_finish.visibility = View.VISIBLE
                bt_finish.setOnClickListener {
                    onBackPressed()
                }
                this@RecordActivity.demoFinished = true
                // Resets only the in-memory index; the saved count is cleared when the user
                // confirms exit.
                this@RecordActivity.demoRecordingIndex = 0
                return true
            }
        }
        return true
    }

    /**
     * Used outside the demo flavor. It throws if no dictionary radio button is checked.
     */
    private fun currentDictionary(): Array<Word> {
        return when {
            rb_dictionary_positive.isChecked -> DICTIONARY_POSITIVE
            rb_dictionary_negative.isChecked -> DICTIONARY_NEGATIVE
            rb_dictionary_random.isChecked -> DICTIONARY_RANDOM
            rb_dictionary_background.isChecked -> DICTIONARY_BACKGROUND
            rb_dictionary_conversation.isChecked -> DICTIONARY_CONVERSATION
            else -> throw IllegalStateException()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId
        // The feedback item is consumed here; every other item goes to the superclass.
        if (id == R.id.action_feedback) {
            ShareUtil.sendEmail(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
