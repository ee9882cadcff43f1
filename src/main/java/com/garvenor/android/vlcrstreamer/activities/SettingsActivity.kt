/*
 * Builds and drives a settings screen: a list of rows for help links, feedback, sharing, app
 * options and device info. onCreate builds the row list, keeps it in items and hands that same
 * list to SettingsListAdapter. Each row's action either opens another screen or page, or flips a
 * value held through Prefsx. When a value changes, the update helpers change the matching stored
 * item and also patch its row view if that row is on screen. onActivityResult stores a computer
 * entered in add_computer into FavoritesDB.
 */
package com.garvenor.android.vlcrstreamer.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView

import com.garvenor.android.vlcrstreamer.FavoritesDB
import com.garvenor.android.vlcrstreamer.R
import com.garvenor.android.vlcrstreamer.SetupInstructionsFragment
import com.garvenor.android.vlcrstreamer.Utility
import com.garvenor.android.vlcrstreamer.add_computer
import com.garvenor.android.vlcrstreamer.main
import com.garvenor.android.vlcrstreamer.test_streams_page
import com.garvenor.android.vlcrstreamer.utils.AspectRatio
import com.garvenor.android.vlcrstreamer.utils.GesturesBank
import com.garvenor.android.vlcrstreamer.utils.GesturesDialog
import com.garvenor.android.vlcrstreamer.utils.Prefsx

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.util.Date

class SettingsActivity : Activity() {
    /**
     * Set in onCreate from the layout; the update helpers use it to reach the child view of an
     * on-screen row.
     */
    var listView: ListView? = null
    /**
     * The same list the adapter was given, so changing an item here is what the row shows the next
     * time it is bound. Items are found by comparing primaryText with a string resource.
     */
    var items: ArrayList<SettingsListItem>? = null

    /**
     * Copies a file, or a whole directory tree by recursion, creating any target directories it
     * needs. Each directory calls itself once for every entry it lists, so nested folders are
     * copied depth first.
     */
    @Throws(IOException::class)
    fun copyDirectory(sourceLocation: File, targetLocation: File) {
        if (sourceLocation.isDirectory) {
            // A target directory that already exists is reused, not cleared.
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw IOException("Cannot create dir " + targetLocation.absolutePath)
            }
            for (file in sourceLocation.list()) {
                val srcFile = File(sourceLocation, file)
                val destFile = File(targetLocation, file)
                copyDirectory(srcFile, destFile)
            }
        } else {
            val p = targetLocation.parentFile
            // Makes the parent folders when a single file is copied into a path that does not
            // exist yet.
            if (p != null && p.exists() == false) if (!p.mkdirs()) throw IOException("Cannot create dir " + p.absolutePath)
            val `in` = FileInputStream(sourceLocation)
            val out = FileOutputStream(targetLocation)

            // Copy the bits from input stream to output stream
            val buf = ByteArray(1024)
            var len: Int
            // Loops until read returns -1 at end of stream. For example, a 2500-byte file is
            // written in chunks of 1024, 1024 and 452 bytes.
            while (`in`.read(buf).also { len = it } > 0) {
                out.write(buf, 0, len)
            }
            `in`.close()
            out.close()
        }
    }

    /**
     * Opens a mail app with a feedback subject and a body filled with version, app name, SDK
     * level, device model and the current date and time.
     */
    fun createFeedbackEmail() {
        try {
            val mailTo = "mailto:feedback@vendor.example?subject=Feedback on VLC Streamer"
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(mailTo))
            intent.putExtra("exit_on_sent", true)
            // The blank lines leave room for the user's text above the app-info block.
            val template = "Hi Sam," + "\n\n\n" +
                    "\n\n\n" +
                    "---- App info. Please leave ----\n" +
                    "Version: ${Utility.getAppVersion(this)}\n" +
                    "App: ${getString(R.string.app_name)}\n" +
                    "OS Version: ${Build.VERSION.SDK_INT}\n" +
                    "Device: ${Build.MODEL}\n" +
                    "Feedback date: ${DateFormat.getDateTimeInstance().format(Date())}\n"

            intent.putExtra(Intent.EXTRA_TEXT, template + "--------------------------------")
            // If no app handles the mailto intent, ActivityNotFoundException is caught and nothing
            // happens.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Maps an index to a label: 0, 1 and 2 give the helper-settings, MP3 and AAC strings. Any
     * other index, such as 5 or -1, gives an empty string.
     */
    fun formatFrom(index: Int): String {
        return when (index) {
            0 -> getString(R.string.use_settings_on_helper)
            1 -> getString(R.string.use_mp3_audio)
            2 -> getString(R.string.use_aac_audio)
            else -> ""
        }
    }

    /**
     * Only RESULT_CANCELED returns early. Any other result code, whatever the request code, saves
     * a favorite from the name and address add_computer holds.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_CANCELED -> return
        }
        val comp = FavoritesDB(this)
        comp.open()
        // The values are read from add_computer's static getters, not from the returned Intent,
        // which is not used.
        comp.createFavorite(add_computer.getName(), add_computer.getAddress(), "0", "")
        comp.close()
    }

    /**
     * The rows are built in display order, and the rows with a null action and the fourth flag set
     * sit between groups. The rows whose fifth flag is true are the ones whose isChecked the code
     * later changes, and the sixth argument gives their starting state from Prefsx.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        listView = findViewById(R.id.listView)
        val items = arrayListOf(
                SettingsListItem(getString(R.string.help),
                        null,
                        null,
                        true,
                        false,
                        false),
                SettingsListItem(getString(R.string.SetupInstructions),
                        null,
                        {
                            // Shown through the platform fragmentManager, which matches this class
                            // extending the plain Activity.
                            val newFragment = SetupInstructionsFragment()
                            newFragment.show(fragmentManager, "SetupInstructionsFragment")
                        },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.help),
                        null,
                        { main.OpenURLInternally(this@SettingsActivity, "https://vendor.example/MobileHelp/VLCStreamer_Site/help.htm") },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.Communication),
                        null,
                        null,
                        true,
                        false,
                        false),
                SettingsListItem(getString(R.string.email_feedback),
                        null,
                        { createFeedbackEmail() },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.test_streams_page),
                        null,
                        { startActivity(Intent(this, test_streams_page::class.java)) },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.forum),
                        null,
                        { main.OpenURLInternally(this@SettingsActivity, "https://groups" +
                                ".google.com/forum/?fromgroups=#!categories/example-forum/vlc-streamer---android") },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.follow_on_facebook),
                        null,
                        { main.OpenURLInternally(this@SettingsActivity, "https://facebook.com/example.streamer") },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.tell_friend),
                        null,
                        {
                            // The subject goes in the mailto URI and the body in EXTRA_TEXT, with
                            // the full-version URL added to the share text.
                            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
                                    + "?subject=" + getString(R.string.share_title)))
                            emailIntent.putExtra("exit_on_sent", true)
                            emailIntent.putExtra(Intent.EXTRA_TEXT,
                                    getString(R.string.share_body) + main.UrlForBuyFullVersion())
                            try {
                                startActivity(emailIntent)
                            } catch (ex: ActivityNotFoundException) {
                            }
                        },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.newsletter),
                        null,
                        { main.OpenURLInternally(this@SettingsActivity, "https://www.vendor.example/updates#news") },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.Settings),
                        null,
                        null,
                        true,
                        false,
                        false),
                SettingsListItem(getString(R.string.add_computer),
                        null,
                        {
                            // add_computer is set up through its static InitValues before it
                            // starts, and onActivityResult later reads its name and address back.
                            add_computer.InitValues("", "", false, HashMap<String, String>())
                            // Request code 295 is passed, but onActivityResult does not check it.
                            startActivityForResult(Intent(this, add_computer::class.java), 295)
                        },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.gestures),
                        null,
                        {
                            // The gesture bank is built fresh from this context each time the row
                            // is tapped.
                            val bank = GesturesBank.create(this)
                            val dialog = GesturesDialog(bank)
                            dialog.show(fragmentManager, "GesturesDialog")
                        },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.show_recent_movies_title),
                        getString(R.string.show_recent_movies_summary),
                        {
                            // Reads the current value, then saves its inverse. Each tap therefore
                            // flips the setting: true becomes false and false becomes true.
                            val recent = Prefsx(this).showRecent
                            Prefsx(this).setShowRecent(!recent)
                            // Only the stored item's checked flag changes here, and no visible row
                            // view is touched.
                            items?.find { it.primaryText == getString(R.string.show_recent_movies_title) }?.isChecked = !recent
                        },
                        false,
                        true,
                        Prefsx(this).showRecent),
                SettingsListItem(getString(R.string.movie_rotation_title),
                        getString(if (Prefsx(this).rotation) R.string.movie_rotation_on
                        else R.string.movie_rotation_off),
                        {
                            // Flips the stored rotation flag, then updates both the checked state
                            // and the on/off summary through updateRotationInList.
                            val rotation = Prefsx(this).rotation
                            Prefsx(this).setRotation(!rotation)
                            updateRotationInList(!rotation)
                        },
                        false,
                        true,
                        Prefsx(this).rotation),
                SettingsListItem(getString(R.string.aspect_ratio_title),
                        getString(AspectRatio.stringResFrom(Prefsx(this).aspectRatio)),
                        { showAspectRatioDialog() },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.save_passwords_title),
                        null,
                        { showCleanPasswordsDialog() },
                        false,
                        true,
                        Prefsx(this).savePasswords),
                SettingsListItem(getString(R.string.location_of_copied_movies),
                        Prefsx(this).readableDownloadFolder,
                        { },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.anonymous_statistics_title),
                        getString(if (Prefsx(this).isTracking) R.string.anonymous_statistics_on
                        else R.string.anonymous_statistics_off),
                        { showTrackingDialog() },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.Info),
                        null,
                        null,
                        true,
                        false,
                        false),
                SettingsListItem(getString(R.string.about_hobby),
                        getString(R.string.about_hobbyist),
                        {
                            main.OpenURLInternally(this@SettingsActivity, "https://vendor.example/about")
                        },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.more_apps),
                        null,
                        {
                            // Opens the more-apps URL with whatever app handles ACTION_VIEW. If
                            // none is installed, the exception is caught and the tap does nothing.
                            val i = Intent(Intent.ACTION_VIEW)
                            i.data = Uri.parse(main.UrlForShowMoreAppsByMe())
                            try {
                                startActivity(i)
                            } catch (e: ActivityNotFoundException) {
                            }
                        },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.Credits),
                        null,
                        {
                            main.OpenURLInternally(this@SettingsActivity, "https://vendor.example/MobileHelp/VLCStreamer_Site/credit.htm")
                        },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.privacy_policy),
                        null,
                        {
                            main.OpenURLInternally(this@SettingsActivity, "https://vendor.example/privacy")
                        },
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.wifi_address),
                        Prefsx(this).wifiIp ?: "",
                        null,
                        false,
                        false,
                        false),
                SettingsListItem(getString(R.string.Version),
                        Utility.getAppVersion(applicationContext),
                        null,
                        false,
                        false,
                        false)
        )
        // Stored before the adapter is made, so the update helpers and row actions can find items
        // by title.
        this.items = items
        val adapter = SettingsListAdapter(this, items)
        listView?.adapter = adapter
    }

    /**
     * Shows the four scaling choices with the current one ticked. A tap saves the tapped position
     * as the new ratio and refreshes the row summary.
     */
    fun showAspectRatioDialog() {
        // The tapped position is passed straight to setAspectRatio and to stringResFrom. So the
        // order of the four labels below is what gives each position its meaning, and it must
        // match the order of the comparisons in the checked array.
        val listListener = DialogEvent2 { which ->
            Prefsx(this@SettingsActivity).setAspectRatio(which)
            updateAspectRatioInList(which)
            log(which.toString())
        }
        val currentAspectRatio = Prefsx(this).aspectRatio
        log(currentAspectRatio.toString())
        val dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.aspect_ratio_title))
                .setNegativeButton(getString(R.string.cancel), DialogEvent({ }))
                .setMultiChoiceItems(
                        arrayOf(getString(R.string.aspect_ratio_none),
                                getString(R.string.aspect_ratio_fit_screen),
                                getString(R.string.aspect_ratio_fill_screen),
                                getString(R.string.aspect_ratio_stretch)),
                        booleanArrayOf(
                                currentAspectRatio == AspectRatio.noScaling,
                                currentAspectRatio == AspectRatio.fitScreen,
                                currentAspectRatio == AspectRatio.fillScreen,
                                currentAspectRatio == AspectRatio.scaleToFit),
                        listListener
                )
                .create()
        dialog.show()
    }

    /**
     * Turning password saving on needs no confirmation. Turning it off asks first, and clearing
     * also wipes every saved password through main.ResetAllPasswords.
     */
    fun showCleanPasswordsDialog() {
        val current = Prefsx(this).savePasswords
        if (!current) {
            Prefsx(this).setSavePasswords(true)
            return
        }
        // The same listener object is set on both buttons. The first lambda holds the clear path
        // and the second the keep path, which turns saving back on and re-ticks the row.
        val clearPassDialogListener = DialogEvent(
                { which ->
                    main.ResetAllPasswords(this)
                    Prefsx(this).setSavePasswords(false)
                    setSavePasswordsChecked(false)
                },
                {
                    Prefsx(this).setSavePasswords(true)
                    setSavePasswordsChecked(true)
                }
        )
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.clear_passwords_question))
                .setIcon(R.drawable.delete)
                .setPositiveButton(getString(R.string.clear_passwords_yes), clearPassDialogListener)
                .setNegativeButton(getString(R.string.cancel), clearPassDialogListener)
                .setCancelable(false)
                .create()
                .show()
    }

    fun updateAspectRatioInList(ratio: Int) {
        val ratioData = items?.find { it.primaryText == getString(R.string.aspect_ratio_title) }
        // The stored item is set as well, so the row shows the new ratio when it is bound again.
        ratioData?.secondaryText = getString(AspectRatio.stringResFrom(ratio))
        // If items is null the index falls back to 0. If the title is not found, indexOf(null)
        // gives -1, and getChildAt then returns null for a negative child index, so no view is
        // changed.
        val index = items?.indexOf(ratioData) ?: 0
        val clv = listView
        // Rows are recycled, so the child index is relative to the first visible row
        val v = clv?.getChildAt(index - clv.firstVisiblePosition)
        if (v != null) {
            val secondaryText = v.findViewById<TextView>(R.id.secondaryText)
            secondaryText.text = ratioData?.secondaryText
        }
    }

    /**
     * Keeps the stored item in step with the saved rotation value: it sets the checked flag and
     * the on/off summary, then patches the visible row if there is one.
     */
    fun updateRotationInList(rotation: Boolean) {
        val rotationData = items?.find { it.primaryText == getString(R.string.movie_rotation_title) }
        rotationData?.isChecked = rotation
        rotationData?.secondaryText = getString(if (rotation) R.string.movie_rotation_on else R.string.movie_rotation_off)
        val index = items?.indexOf(rotationData) ?: 0
        val clv = listView
        val v = clv?.getChildAt(index - clv.firstVisiblePosition)
        if (v != null) {
            val secondaryText = v.findViewById<TextView>(R.id.secondaryText)
            secondaryText.text = rotationData?.secondaryText
        }
    }

    /**
     * Updates the checked state of the save-passwords row in the stored list and in its on-screen
     * checkbox. This lets a dialog outcome undo or confirm what the tap showed.
     */
    fun setSavePasswordsChecked(checked: Boolean) {
        val savePasswordsItem = items?.find { it.primaryText == getString(R.string.save_passwords_title) }
        savePasswordsItem?.isChecked = checked
        val index = items?.indexOf(savePasswordsItem) ?: 0
        val clv = listView
        // The row view is found by position relative to the first visible row, so a row that is
        // off screen yields null and keeps only the stored flag.
        val v = clv?.getChildAt(index - (clv?.firstVisiblePosition ?: 0))
        val checkBox =
                if (v != null) v.findViewById<CheckBox>(R.id.checkBox)
                else null

        if (checkBox != null) {
            checkBox.setChecked(checked)
        }
    }

    /**
     * Shows the statistics dialog with a checkbox for sending statistics, an OK button and a help
     * button.
     */
    fun showTrackingDialog() {
        val mInflater = this.layoutInflater
        val layout = mInflater.inflate(R.layout.anon_stats_dialog, null)
        val dialog = AlertDialog.Builder(this)
                .setView(layout)
                .setTitle(getString(R.string.anonymous_statistics_title))
                .setPositiveButton(getString(R.string.ok)) { dialogInterface, i -> }
                .setNegativeButton(getString(R.string.anonymous_statistics_help_button_text)) { dialogInterface, i -> }
                .show()

        // The negative button opens the privacy policy instead of dismissing the dialog
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // AlertDialog creates its buttons only when it is shown, so getButton must come after
        // show(). Replacing the listener here keeps the dialog open when the help button is
        // tapped.
        negativeButton.setOnClickListener { view -> main.OpenURLInternally(this, "https://vendor.example/privacy") }

        val checkbox = layout.findViewById<CheckBox>(R.id.btnEnableSendStats)
        // The starting state is set before the change listener is attached, so filling in the box
        // does not trigger a save.
        checkbox.isChecked = Prefsx(this).isTracking
        // Each change is saved at once, and the statistics row's text is updated if that row is
        // on screen.
        checkbox.setOnCheckedChangeListener { compoundButton, b ->
            Prefsx(this).setTracking(b)
            // Finds the statistics row by title to keep its summary in step with the saved value.
            // The same visible-row lookup is used as in the other update helpers.
            val trackingData = items?.find { it.primaryText == getString(R.string.anonymous_statistics_title) }
            trackingData?.secondaryText = getString(if (b) R.string.anonymous_statistics_on else R.string.anonymous_statistics_off)
            val index = items?.indexOf(trackingData) ?: 0
            val clv = listView
            val v = clv?.getChildAt(index - (clv?.firstVisiblePosition ?: 0))
            if (v != null) {
                val secondaryText = v.findViewById<TextView>(R.id.secondaryText)
                secondaryText.text = trackingData?.secondaryText
            }
        }
    }
}
