/*
 * Shows a user-data consent screen and, when launched with the preMain extra, chains it into a
 * disclaimer dialog, a single calendar permission request and a jump to the start screen chosen in
 * preferences. onCreate fills the prefs field that most later steps dereference. Without preMain,
 * Accept or Decline just return a result to the caller and finish. With preMain, the dialog
 * callbacks, afterPermissionsChecked, the permission launcher result and navigateNext form one
 * path that ends by starting the next activity and finishing this one.
 */
package com.selnevik.egoTimer.UI

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import com.selnevik.egoTimer.Cal._Calendar
import com.selnevik.egoTimer.AppController
import com.selnevik.egoTimer.Helpers.AppPrefs
import com.selnevik.egoTimer.Helpers.CommonUtils
import com.selnevik.egoTimer.Helpers.DeviceUtils
import com.selnevik.egoTimer.Helpers.PermissionHelper
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.TimeManagerActivity1
import com.selnevik.egoTimer.ToDoList
import com.selnevik.egoTimer.UI.callback.ResultListener
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog

class DialogInfoUserData : AppCompatActivity() {

    /**
     * Set in onCreate when the launching intent has a preMain extra, whatever its value; it
     * decides whether Accept continues into the disclaimer flow or only returns a result.
     */
    private var preMain = false

    private fun showInfoDialog() {
        val dialog = ConfirmDialog(this, ViewHelpers.getDisplayWidth(this))
        val message = getString(R.string.disclaimer)

        dialog.setCancelable(true)
        // Cancelling the dialog still continues the flow, so the user cannot get stuck on the info
        // dialog.
        dialog.setCancelListener { _ ->
            afterPermissionsChecked()
        }
        // Confirming runs the permission step before dismissing, so the dialog stays up until
        // afterPermissionsChecked has started either navigation or the permission request.
        dialog.createDialog(
            message, "",
            ResultListener { afterPermissionsChecked(); dialog.dismiss() },
            null,
        )

        dialog.show()
    }

    private lateinit var controller: AppController

    /**
     * Nullable but assigned in onCreate; every !! use below assumes onCreate has already run.
     */
    private var prefs: AppPrefs? = null
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the activity is started; the callback hands the per-permission grant map to
     * onPermissionResult.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onPermissionResult(it)
        }

    /**
     * Any single denial sends the flow to onPermissionDenied. Example: with two entries where the
     * second is false, the loop breaks there and it counts as a denial. An empty map leaves
     * allGranted true and is treated as granted.
     */
    private fun onPermissionResult(result: Map<String, Boolean>) {
        var allGranted = true
        for (granted in result.entries) {
            if (!granted.value) {
                allGranted = false
                break
            }
        }
        if (!allGranted) {
            onPermissionDenied()
        } else {
            onPermissionGranted()
        }
    }

    /**
     * True only when DeviceUtils reports the device as supported and a calendar provider exists;
     * an unsupported device never queries the provider.
     */
    private fun canUseCalendarProvider(): Boolean {
        val deviceUtils = DeviceUtils(this)
        return (if (DeviceUtils.isSupported())
            deviceUtils.hasCalendarProvider()
        else false)

    }

    var btnAccept: View? = null


    /**
     * Adapter to the ResultListener callback shape; the argument is ignored.
     */
    private fun onDeclineTouch(o: Any?) {
        onDecline()
    }

    var btnCancel: View? = null

    private var titleView: TextView? = null
    private var bodyView: TextView? = null
    private var linkView: TextView? = null

    private fun onAcceptTouch(o: Any?) {
        onAccept()
    }

    companion object {

        /**
         * Returns false, so the preMain branch in onCreate always swaps layouts and initViews
         * always hides the body text.
         */
        private fun checkAllowed(): Boolean {
            return false
        }
    }

    /**
     * Records the refusal and turns off calendar-provider use before moving on, so a denial never
     * blocks leaving this screen.
     */
    private fun onPermissionDenied() {
        CommonUtils.log("aaa ON PERMISSION DENIED CLICK")
        prefs!!.setCalendarPermissionDeclined(true)
        prefs!!.setUseCalendarProvider(false)
        CommonUtils.log("res requestPermission")

        navigateNext()
    }

    fun openInfoLink() {
        val link = getString(R.string.disclaimerLink)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        startActivity(intent)
    }

    /**
     * When the provider is usable, this method navigates only if checkAndRequestPermissions
     * returns true; when it returns false the launcher callback navigates instead, so only one of
     * the two paths starts the next screen.
     */
    private fun afterPermissionsChecked() {
        CommonUtils.log("res afterDialogInfoPermissions")
        val isPermitted = canUseCalendarProvider()
        if (isPermitted) {
            CommonUtils.log("res afterDialogInfoPermissions canUseCalendarProvider")
            if (checkAndRequestPermissions()) {
                navigateNext()
            }
        } else {
            CommonUtils.log("res afterDialogInfoPermissions can NOT UseCalendarProvider")
            prefs!!.setUseCalendarProvider(false)
            navigateNext()
        }
    }

    /**
     * Acceptance is stored first so it persists whichever branch follows. With preMain the info
     * layout replaces the consent layout and the disclaimer dialog opens; otherwise the caller
     * gets RESULT_OK with Res=acc and this activity finishes.
     */
    fun onAccept() {

        prefs!!.setUserDataAccepted(true)
        if (preMain) {
            runOnUiThread {
                setupViews()
            }
            showInfoDialog()
        } else {
            val returnIntent = Intent()
            returnIntent.putExtra("Res", "acc")
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun onPermissionGranted() {
        prefs!!.setUseCalendarProvider(true)
        CommonUtils.log("res requestPermission")

        navigateNext()

    }

    /**
     * FLAG_NOT_TOUCH_MODAL lets touches outside the window reach windows behind it, and
     * FLAG_WATCH_OUTSIDE_TOUCH reports them as ACTION_OUTSIDE; passing each flag as its own mask
     * sets only that bit.
     */
    private fun setWindowFlags() {
        val wind = window
        wind.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        )
        wind.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        )
    }

    private fun setupViews() {
        setContentView(R.layout.p_dlg_info)
        ViewHelpers.setHorizontalPadding(findViewById(R.id.rlayMain), prefs!!, this)

        if (findViewById<View>(R.id.lblInfo1) != null) {
            findViewById<View>(R.id.lblInfo1)?.visibility = View.INVISIBLE
        }
        // With account type 0 and no network the method returns early and sv stays visible; in
        // every other case sv is hidden.
        if (prefs!!.getAccountType() == 0 && !DeviceUtils.isNetworkConnected(this)) {
            return
        }
        findViewById<View>(R.id.sv)?.visibility = View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        controller = AppController(this)
        prefs = AppPrefs(this)

        // Theme and screen settings are loaded before any layout is set.
        Settings.themeId = prefs!!.getTheme()
        prefs!!.applyScreenSettings()

        preMain = intent.hasExtra("preMain")

        setWindowFlags()
        setContentView(R.layout.activity_dialog_info_user_data)
        ViewHelpers.setHorizontalPadding(findViewById(R.id.rlayMain), prefs!!, this)
        findViewById<View>(R.id.rlayMain)
            ?.setBackgroundResource(R.color.announcement_background)

        initViews()
        setupTouchListeners()

        // With preMain the consent layout is replaced at once by the info layout. The disclaimer
        // dialog appears only while the info-dialog-shown flag is unset; after that, launches go
        // straight to navigateNext.
        if (preMain) {
            if (!checkAllowed()) {
                setContentView(R.layout.p_dlg_info)
                ViewHelpers.setHorizontalPadding(findViewById(R.id.rlayMain), prefs!!, this)
                findViewById<View>(R.id.lblInfo1)?.visibility = View.INVISIBLE

                if (prefs!!.isInfoDialogShown()) {
                    navigateNext()

                } else {
                    // The flag is set before the dialog shows, so leaving mid-dialog still skips
                    // it next time.
                    prefs!!.setInfoDialogShown(true)

                    showInfoDialog()
                }

            }
        }
    }

    /**
     * Screen settings are reapplied on every return to the foreground, not only at creation.
     */
    override fun onResume() {
        super.onResume()
        prefs!!.applyScreenSettings()
    }

    private fun launchPermissionRequest() {
        permissionLauncher.launch(PermissionHelper.calendarPermissions)
    }

    /**
     * Returns true when the caller may navigate at once. Example: the first call without
     * permissions marks the request as asked, launches it and returns false; any later call
     * returns true immediately without changing the use-calendar preference.
     */
    fun checkAndRequestPermissions(): Boolean {
        // Skip the request if it was already made
        if (prefs!!.isCalendarPermissionAsked()) {
            return true
        }
        prefs!!.setCalendarPermissionAsked(true)
        if (!PermissionHelper.hasCalendarPermissions(this)) {

            launchPermissionRequest()
            return false
        } else {

            // Permissions already held, so provider use is enabled without showing a request.
            prefs!!.setUseCalendarProvider(true)
            return true
        }
    }

    /**
     * Decline also uses RESULT_OK; the caller tells accept from decline only by the Res extra, dec
     * here versus acc in onAccept.
     */
    fun onDecline() {
        val returnIntent = Intent()
        returnIntent.putExtra("Res", "dec")
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    fun initViews() {
        btnAccept = findViewById(R.id.btnAccept)
        btnCancel = findViewById(R.id.btnCancel)
        titleView = findViewById(R.id.lblInfoHeader)
        bodyView = findViewById(R.id.lblInfoText)

        linkView = findViewById(R.id.tvDisclaimerLink)
        linkView?.setTextColor(Color.BLUE)

        // Title and body auto-size between 12sp and 28sp in 2sp steps; the !! means the current
        // layout must contain both views.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView!!, 12, 28, 2, TypedValue.COMPLEX_UNIT_SP)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(bodyView!!, 12, 28, 2, TypedValue.COMPLEX_UNIT_SP)

        if (!checkAllowed()) {
            if (bodyView != null) {
                bodyView?.visibility = View.GONE
            }
        }
    }

    fun navigateNext() {

        CommonUtils.log("NEXT")
        val goTo = prefs!!.getStartAppWith()
        val intent = if (goTo == AppPrefs.calendarSyncName) {
            Intent(this, _Calendar::class.java)

        } else if (goTo == AppPrefs.tasksSyncName) {
            Intent(this, ToDoList::class.java)

        } else if (goTo == AppPrefs.focusSyncName) {
            Intent(this, TimeManagerActivity1::class.java)

        } else {
            Intent(this, ToDoList::class.java)
        }
        startActivity(intent)
        finish()


    }

    fun setupTouchListeners() {
        // Both buttons use TouchFeedbackListener for highlight feedback, which requires the views found in
        // initViews to exist.
        btnAccept!!.setOnTouchListener(
            TouchFeedbackListener(
                ResultListener { onAcceptTouch(it) },
                null,
                true,
                0,
                R.color.Highlight_Color,
                TouchFeedbackListener.defaultSlop,
            ),
        )
        btnCancel!!.setOnTouchListener(
            TouchFeedbackListener(
                ResultListener { onDeclineTouch(it) },
                null,
                true,
                0,
                R.color.Highlight_Color,
                TouchFeedbackListener.defaultSlop,
            ),
        )
        // Tapping the link opens the disclaimer URL through ACTION_VIEW; the link color from
        // Settings is applied after initViews set the plain text color to blue.
        linkView?.setOnClickListener { openInfoLink() }
        linkView?.setLinkTextColor(Settings.getLinkColor())
    }
}
