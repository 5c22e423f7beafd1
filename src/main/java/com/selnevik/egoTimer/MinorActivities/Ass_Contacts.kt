/*
 * Shows the contacts attached to one parent record and lets the user attach, open, remove and
 * email them. The parent row id and table type come from intent extras, which are read on every
 * resume; the activity finishes when either is empty, and otherwise rebuilds the list from the
 * database. A row is built from the device contacts provider when its stored contact id is
 * positive, and from the stored record otherwise. The selectedIds list is shared by the row check
 * boxes, the bottom button's visibility and the gathering of recipient addresses. The list is
 * cleared whenever the rows are rebuilt.
 */
package com.selnevik.egoTimer.MinorActivities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.selnevik.egoTimer.AppController
import com.selnevik.egoTimer.Cloud.CloudSync2
import com.selnevik.egoTimer.Helpers.DeviceUtils
import com.selnevik.egoTimer.Helpers.AppPrefs
import com.selnevik.egoTimer.Helpers.PermissionHelper
import com.selnevik.egoTimer.Models.ContactInfo
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.SideActivities.ContactsMakeshift
import com.selnevik.egoTimer.EgoTimerDatabase
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.TouchFeedbackListener
import com.selnevik.egoTimer.UI.ViewHelpers
import com.selnevik.egoTimer.UI.ViewStyler
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog
import com.selnevik.egoTimer.Helpers.CommonUtils

class Ass_Contacts : AppCompatActivity() {
    /**
     * Assigned and opened in onCreate; every query helper below depends on it, so nothing may
     * touch it before onCreate runs.
     */
    private lateinit var database: EgoTimerDatabase
    private lateinit var actions: AppController
    /**
     * These defaults stay in place unless readIntentExtras finds the matching extra; a present but
     * null extra becomes "", which makes refreshOnResume finish the activity.
     */
    private var origin: String = ""
    private var parentRowId: String = ""
    private var tableType: String = EgoTimerDatabase.DEFAULT_TABLE_TYPE
    private var parentAccountName: String = ""

    /**
     * Read when the activity object is constructed, before onCreate picks a theme.
     */
    private val textColor = Settings.getThemeTextColor()
    private lateinit var resolver: ContentResolver
    /**
     * Created in onCreate and emptied by reloadContacts, so check box selections do not survive a
     * list rebuild.
     */
    private lateinit var selectedIds: MutableList<String>
    private lateinit var inflater: LayoutInflater
    /**
     * Registered as a property initializer so that registration happens during construction,
     * before the activity is started, as the Activity Result API requires.
     */
    private val contactPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onContactPicked(result)
        }

    /**
     * Returns null when the provider gives no display name for the id, so reloadContacts leaves
     * out stored links to contacts that no longer resolve to a name.
     */
    private fun createRowForContact(id: Long, lookupKey: String, rowId: Long, CLOUD_NOTE: Boolean): View? {
        val contactEmails = ContactInfo.queryEmails(id.toString(), resolver)
        val contactName = getContactDisplayName(id.toString())
        if (CommonUtils.hasText(contactName)) {
            return createContactRow(contactName, id, lookupKey, contactEmails, rowId, CLOUD_NOTE)
        }
        return null
    }

    @SuppressLint("InflateParams")
    private fun createContactRow(
        name: String,
        id: Long,
        lookupKey: String,
        contactEmails: List<String>?,
        rowId: Long,
        CLOUD_NOTE: Boolean
    ): View {
        // Inflated without a parent, which is why InflateParams is suppressed; the row is added to
        // the list later by reloadContacts.
        val view: View = inflater.inflate(R.layout.contact_row, null)
        val tv = view.findViewById<TextView>(R.id.tvContactName)
        val btnIcon = view.findViewById<ImageView>(R.id.contact_icon)
        val btnCheckBox = view.findViewById<CheckBox>(R.id.contact_toggle)
        // A contact with no email cannot be a recipient, so its check box is hidden; INVISIBLE
        // keeps its space so the rows stay aligned.
        if (contactEmails.isNullOrEmpty()) {
            btnCheckBox.visibility = View.INVISIBLE
        }
        tv.text = name
        tv.setTextColor(textColor)
        tv.setTypeface(ViewHelpers.getRobotoRegular(this))

        ViewStyler.styleCheckBox(btnCheckBox)
        // selectedIds holds contact ids as strings, or the first email for rows built from stored
        // records, which have no contact id; unchecking removes only the first match.
        btnCheckBox.setOnCheckedChangeListener { button, isChecked ->
            val idSelected = if (id > 0) id.toString() else contactEmails?.firstOrNull { it.isNotEmpty() } ?: id.toString()
            if (isChecked) {
                // add selected id
                selectedIds.add(idSelected)
            } else {
                // If two rows produce the same string, the list holds it twice and each uncheck
                // removes one copy.
                if (selectedIds.contains(idSelected)) {
                    val i = selectedIds.indexOf(idSelected)
                    selectedIds.removeAt(i)
                }
            }
            updateBottomButtonVisibility()
        }
        // A positive id opens the system contact card; otherwise openContact may open
        // ContactsMakeshift for the stored row.
        tv.setOnClickListener { v: View? ->
            openContact(
                this,
                resolver,
                id,
                lookupKey,
                CLOUD_NOTE,
                rowId,
            )
        }
        if (Settings.isDarkTheme()) {
            btnIcon.setImageResource(R.drawable.btn_dial_action_new)
        } else {
            btnIcon.setImageResource(R.drawable.add_selector)
        }
        // The icon opens the confirmation that removes this contact link.
        btnIcon.setOnClickListener { v: View? -> showContactDialog(name, rowId, CLOUD_NOTE) }
        return view
    }

    /**
     * Builds a row only from the stored record: the name and a comma-joined email string from the
     * first cursor row. The contact id is passed as 0, so selecting it uses its first email and
     * tapping its name goes to openContact's stored-row branch. A rowId of zero or less, an empty
     * cursor or a blank name gives null.
     */
    private fun createRowFromRecord(rowId: Long, CLOUD_NOTE: Boolean): View? {
        if (rowId > 0) {
            val contactsRow = database.getAssociatedContact(rowId.toString())
            contactsRow?.let {
                // The result of moveToFirst is not checked; the count test on the next line is
                // what guards an empty cursor.
                contactsRow.moveToFirst()
                if (contactsRow.count > 0) {
                    val name = contactsRow.getString(contactsRow.getColumnIndexOrThrow(EgoTimerDatabase.COL_NAME))
                    val emailStringComma =
                        contactsRow.getString(contactsRow.getColumnIndexOrThrow(EgoTimerDatabase.COL_EMAILS))
                    val emails: List<String> = emailStringComma?.let { ContactInfo.splitList(it) } ?: ArrayList()
                    if (CommonUtils.hasText(name)) {
                        // Closed here because the early return skips the close below.
                        contactsRow.close()
                        return createContactRow(name ?: "", 0, "", emails, rowId, CLOUD_NOTE)
                    }
                }
                contactsRow.close()
            }
        }
        return null
    }

    /**
     * Collects the names of the stored contacts, one per cursor row, reading from the cursor's
     * current position until it is past the last row. Only the default table type is queried; for
     * any other type the list is empty, which affects the bottom button's choice between sending
     * directly and asking first.
     */
    private fun loadSavedContacts(): MutableList<String> {
        val listSavedPeople: MutableList<String> = ArrayList()
        if (tableType == EgoTimerDatabase.DEFAULT_TABLE_TYPE) {
            val contactsRow = database.getContacts(parentRowId, tableType)
            contactsRow?.let {
                while (!contactsRow.isAfterLast) {
                    val name = contactsRow.getString(contactsRow.getColumnIndexOrThrow(EgoTimerDatabase.COL_NAME))
                    listSavedPeople.add(name)
                    contactsRow.moveToNext()
                }
                contactsRow.close()
            }
        }
        return listSavedPeople
    }

    /**
     * Rebuilds the whole list from the database. The selection is cleared first because the old
     * rows and their check boxes are discarded. Returns true only when the cursor had at least one
     * row.
     */
    private fun reloadContacts(): Boolean {
        var procedureDone = false
        selectedIds.clear()
        updateBottomButtonVisibility()
        val linContactList = findViewById<ViewGroup>(R.id.linContactList)
        linContactList.removeAllViews()

        val contactsRow = database.fetchContactRows(parentRowId, tableType)
        contactsRow?.let {
            if (contactsRow.count > 0) {
                procedureDone = true
                while (!contactsRow.isAfterLast) {
                    val date = contactsRow.getString(contactsRow.getColumnIndexOrThrow(EgoTimerDatabase.COL_DATE))
                    val contactId = contactsRow.getLong(contactsRow.getColumnIndexOrThrow(EgoTimerDatabase.COL_CONTACT_ID))
                    val contactLookupKey =
                        contactsRow.getString(contactsRow.getColumnIndexOrThrow(EgoTimerDatabase.COL_LOOKUP_KEY))
                    val rowId = contactsRow.getLong(contactsRow.getColumnIndexOrThrow(EgoTimerDatabase.COL_ROW_ID))
                    CommonUtils.logDebug(settings.getMode() + " " + date)
                    // Rows with a positive contact id read name and emails live from the provider;
                    // the others fall back to what was stored.
                    val view: View? = if (contactId > 0) {
                        createRowForContact(
                            contactId,
                            contactLookupKey!!,
                            rowId,
                            false,
                        )
                    } else {
                        // Cloud version
                        createRowFromRecord(rowId, false)
                    }

                    // Null views, for entries without a usable name, are skipped rather than shown
                    // empty.
                    view?.let {
                        linContactList.addView(view)
                    }
                    contactsRow.moveToNext()
                }
            }
            contactsRow.close()
        }
        return procedureDone
    }

    /**
     * Queries the contacts provider by _ID and returns "" when the cursor is null or has no row.
     */
    private fun getContactDisplayName(id: String): String {
        var contactName = ""
        val cursor = resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts.DISPLAY_NAME),
            ContactsContract.Contacts._ID + "=?",
            arrayOf(id),
            null,
        )
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName =
                    cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY))
            }
            cursor.close()
        }
        return contactName
    }

    /**
     * Does nothing when no checked row yields an address. The subject is the parent record's title
     * cut to 40 characters; buildEmailBody repeats the full title in the body when it is 40 or
     * more characters long.
     */
    private fun sendEmail(savedEmails: MutableList<String>, savedContacts: MutableList<String>) {
        val includes = getSelectedEmailAddresses()
        if (includes.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "plain/text"
            intent.putExtra(Intent.EXTRA_EMAIL, includes)
            val emailSubject = getEmailSubject()

            val body = buildEmailBody(emailSubject, savedEmails, savedContacts)
            intent.putExtra(Intent.EXTRA_SUBJECT, CommonUtils.truncate(emailSubject, 40))
            intent.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(intent)
        }
    }

    /**
     * Light themes take their normal and pressed backgrounds from ViewStyler, dark themes from
     * fixed drawables; TouchFeedbackListener switches between them and runs the action, which
     * opens the contact editor through AppController.
     */
    private fun setupTopButton() {
        val topButton = findViewById<View>(R.id.ass_topbutton)
        ViewStyler.styleSecondaryText(findViewById<TextView>(R.id.ass_topbuttontext))
        var imageNormal: Int
        var imagePressed: Int
        if (!Settings.isDarkTheme()) {
            imageNormal = ViewStyler.getAlphaBackground()
            imagePressed = ViewStyler.getSelectorBackground()
        } else {
            imageNormal = R.drawable.btn_contact_top
            imagePressed = R.drawable.btn_contact_top_press
        }
        topButton?.setBackgroundResource(imageNormal)
        topButton?.setOnTouchListener(
            TouchFeedbackListener(
                { v: Any? -> actions.openContactEditor() },
                imageNormal,
                imagePressed,
            ),
        )
    }

    /**
     * Without contacts permission the picker is launched only after the grant callback;
     * onRequestPermissionsResult forwards the answer to PermissionHelper under request code 4402.
     */
    private fun setupMiddleButton() {
        val middleButton = findViewById<View>(R.id.ass_middlebutton)
        ViewStyler.styleSecondaryText(findViewById<TextView>(R.id.ass_middlebuttontext))

        var imageNormal: Int
        var imagePressed: Int
        if (!Settings.isDarkTheme()) {
            imageNormal = ViewStyler.getAlphaBackground()
            imagePressed = ViewStyler.getSelectorBackground()
        } else {
            imageNormal = R.drawable.btn_contact_top
            imagePressed = R.drawable.btn_contact_top_press
        }
        middleButton?.setBackgroundResource(imageNormal)
        middleButton?.setOnTouchListener(
            TouchFeedbackListener(
                { v: Any? ->
                    if (PermissionHelper.hasContactsPermission(this)) {
                        pickContact()
                    } else {
                        PermissionHelper.requestPermission(this, 4402, { pickContact() }, null)
                    }
                },
                imageNormal,
                imagePressed,
            ),
        )
    }

    /**
     * The send button; it is visible only while something is selected.
     */
    private fun setupBottomButton() {
        val bottomButton = findViewById<View>(R.id.ass_bottombutton)
        var imageNormal: Int
        var imagePressed: Int


        if (!Settings.isDarkTheme()) {
            imageNormal = ViewStyler.getAlphaBackground()
            imagePressed = ViewStyler.getSelectorBackground()
        } else {
            imageNormal = R.drawable.btn_contact_top
            imagePressed = R.drawable.btn_contact_top_press
        }

        ViewStyler.styleSecondaryText(findViewById<TextView>(R.id.ass_bottombuttontext))

        bottomButton?.setBackgroundResource(imageNormal)
        bottomButton?.setOnTouchListener(
            TouchFeedbackListener(
                { v: Any? ->
                    val savedEmails = this.getSelectedEmails()
                    val savedContacts = this.loadSavedContacts()
                    // With nothing stored to list, the mail is sent at once; otherwise the user is
                    // asked whether to put the stored lists into the body.
                    if (savedEmails.size <= 0 && savedContacts.size <= 0) {
                        sendEmail(savedEmails, savedContacts)
                    } else {
                        showSendDialog(savedEmails, savedContacts)
                    }
                },
                imageNormal,
                imagePressed,
            ),
        )
    }

    private fun showInfoMessage() {
        DialogHelper.showConfirmDialog(this, getString(R.string.tts_contact_log_info), null)
    }
    /**
     * Lazy, so the AppPrefs object is built on first use in onCreate, after the activity is
     * attached to its context.
     */
    private val settings: AppPrefs by lazy { AppPrefs(this) }
    private lateinit var deviceUtils: DeviceUtils

    private fun updateBottomButtonVisibility() {
        val bottomButton = findViewById<View>(R.id.ass_bottombutton)
        if (selectedIds.size > 0) {
            bottomButton?.visibility = View.VISIBLE
        } else {
            bottomButton?.visibility = View.GONE
        }
    }

    /**
     * Stores only the first picked record and only its first email; an empty list stores nothing.
     * The link is tied to the current parent row, table type and account name.
     */
    private fun saveContacts(contactRecord: List<ContactInfo>) {
        if (contactRecord.size > 0 && contactRecord.size > 0) {
            val record = contactRecord[0]
            val email = record.emails?.firstOrNull() ?: ""
            val address = record.serializeAddresses()
            database.saveContact(
                record.contactId,
                record.lookupKey,
                record.displayName,
                email,
                address,
                parentRowId,
                tableType,
                parentAccountName,
            )
        }
    }

    private fun deleteContact(rowId: Long, CLOUD_NOTE: Boolean) {
        database.deleteContact(rowId.toString())

        // The deletion is marked changed for sync.
        actions.pushCloudChangeForId(rowId.toString(), CloudSync2.SyncTable.ASS_CONTACTS)
    }

    /**
     * The picked contact arrives in onContactPicked through contactPickerLauncher; a device
     * without a picker only gets a toast.
     */
    fun pickContact() {
        val pickIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        try {
            contactPickerLauncher.launch(pickIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "CONTACT PICKER NOT FOUND!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Flattens the comma-joined email column of every stored contact row into one list, dropping
     * empty entries.
     */
    private fun getSelectedEmails(): MutableList<String> {
        var savedEmails: MutableList<String> = ArrayList()
        val contactsRow = database.getContacts(parentRowId, tableType)
        contactsRow?.let {
            while (!contactsRow.isAfterLast) {
                val emails = contactsRow.getString(contactsRow.getColumnIndexOrThrow(EgoTimerDatabase.COL_EMAILS))
                savedEmails.addAll(ContactInfo.splitList(emails).filter { it.isNotEmpty() })
                contactsRow.moveToNext()
            }
            contactsRow.close()
        }
        return savedEmails
    }

    private fun getEmailSubject(): String {
        return database.getTitleById(parentRowId, tableType)
    }

    /**
     * Trace: subject "Call" (under 40), emails ["a@x"], contacts ["Ann"] gives
     * "\n\na@x\n\n\nAnn\n\n\n"; each non-empty list is followed by two extra newlines.
     */
    private fun buildEmailBody(
        emailSubject: String,
        savedEmails: MutableList<String>,
        savedContacts: MutableList<String>,
    ): String {
        val s = StringBuffer()
        if (emailSubject.length >= 40) {
            s.append("\n").append(emailSubject)
        }
        s.append("\n").append("\n")
        for (str in savedEmails) {
            s.append(str)
            s.append("\n")
        }
        if (savedEmails.size > 0) {
            s.append("\n").append("\n")
        }
        for (str in savedContacts) {
            s.append(str)
            s.append("\n")
        }
        if (savedContacts.size > 0) {
            s.append("\n").append("\n")
        }
        return s.toString()
    }

    private fun getSelectedEmailAddresses(): Array<String> {
        val addresses = ArrayList<String>()
        for (s in selectedIds) {
            val id = CommonUtils.parseLongOrZero(s)
            if (id == 0L && s != "0") {
                addresses.add(s)
                continue
            }
            val emails = ContactInfo.queryEmails(id.toString(), resolver)
            for (email in emails) {
                if (email != null && email.length > 0) {
                    addresses.add(email)
                    break
                }
            }
        }
        return addresses.toTypedArray()
    }

    /**
     * Runs on every resume; each field is overwritten only when its key is present, and the keys
     * must match the sender's spelling exactly, including "parent_acount_name".
     */
    private fun readIntentExtras() {
        val extras = intent.extras
        if (intent.hasExtra("parent_rowId")) {
            parentRowId = extras!!.getString("parent_rowId") ?: ""
        }
        if (intent.hasExtra("TABLE_TYPE")) {
            tableType = extras!!.getString("TABLE_TYPE") ?: ""
        }
        if (intent.hasExtra("origin")) {
            origin = extras!!.getString("origin") ?: ""
        }
        if (intent.hasExtra("parent_acount_name")) {
            parentAccountName = extras!!.getString("parent_acount_name") ?: ""
        }
    }

    /**
     * Confirming deletes the link, rebuilds the list, which also clears the selection, and closes
     * the dialog; cancelling only closes it.
     */
    fun showContactDialog(name: String, rowId: Long, CLOUD_NOTE: Boolean) {
        val dialog = ConfirmDialog(this, ViewHelpers.getDisplayWidth(this))

        dialog.createDialog(
            getString(R.string.str_deletecontact) + ":",
            name,
            { _ ->
                deleteContact(
                    rowId,
                    CLOUD_NOTE,
                )
                reloadContacts()
                dialog.dismiss()
            },
            { _ -> dialog.dismiss() },
        )
        dialog.show()
    }

    /**
     * Both answers send to the checked addresses: yes includes the stored email and name lists in
     * the body, no sends with empty lists.
     */
    private fun showSendDialog(savedEmails: MutableList<String>, savedContacts: MutableList<String>) {
        val dialog = ConfirmDialog(this, ViewHelpers.getDisplayWidth(this))
        val msg = getString(R.string.strsendtolist)

        dialog.useYesNo()
        dialog.createDialog(
            "",
            msg,
            { _: Any? ->
                sendEmail(savedEmails, savedContacts)
                dialog.dismiss()
            },
            { _: Any? ->
                sendEmail(ArrayList(), ArrayList())
                dialog.dismiss()
            },
        )
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme and FEATURE_NO_TITLE are set before setContentView, which Android requires for
        // them to take effect; on tablets the activity closes when the user touches outside it.
        if (settings.isTablet) {
            setTheme(R.style.AppBaseThemeDark)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setFinishOnTouchOutside(true)
        } else {
            setTheme(R.style.AppBaseTheme_Main)
        }
        actions = AppController(this)
        deviceUtils = DeviceUtils(this)
        setContentView(R.layout.ass_contacts)

        val rlmaincontact = findViewById<View>(R.id.rlmaincontact)
        val viewGroup = findViewById<ViewGroup>(R.id.rlmaincontact)
        ViewHelpers.applyTypefaceRecursive(ViewHelpers.getRobotoRegular(this), viewGroup)

        ViewHelpers.setHorizontalPadding(rlmaincontact, settings, this)

        rlmaincontact.setBackgroundResource(Settings.getMainBackground())
        resolver = contentResolver
        selectedIds = ArrayList()
        // The information dialog is shown on every creation of the activity, including recreation.
        showInfoMessage()
        inflater = LayoutInflater.from(this)
        database = EgoTimerDatabase(this)
        // Opened before the buttons are wired, because their actions and the onResume reload query
        // it.
        database.open()

        setupMiddleButton()
        setupBottomButton()
        setupTopButton()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onPause() {
        super.onPause()
        // Fade transitions are applied when leaving and again on resume.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        refreshOnResume()
    }

    /**
     * The list is rebuilt from the database each time the activity returns to the foreground, so
     * changes saved elsewhere appear without a restart.
     */
    private fun refreshOnResume() {
        readIntentExtras()
        if (parentRowId.length > 0 && tableType.length > 0) {
            reloadContacts()
        } else {
            finish()
        }
    }

    private fun onContactPicked(result: ActivityResult) {
        // A cancelled pick does nothing; a successful pick with no data only shows a toast.
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                saveContacts(ContactInfo.loadContactFromIntent(data, resolver))
                reloadContacts()
                updateBottomButtonVisibility()
            } else {
                Toast.makeText(this, "Error accessing contacts", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {

        /**
         * The row id is passed as a string extra under ContactsMakeshift.ROWID.
         */
        private fun openMakeshiftContact(activity: Activity, rowId: Long) {
            val intent = Intent(activity, ContactsMakeshift::class.java)
            intent.putExtra(ContactsMakeshift.ROWID, rowId.toString())
            activity.startActivity(intent)
        }

        private fun openContactLookup(activity: Activity, id: Long, contactLookUpKey: String) {
            // The lookup URI is built from both the id and the lookup key.
            val lookupUri: Uri = ContactsContract.Contacts.getLookupUri(id, contactLookUpKey)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(lookupUri)
            activity.startActivity(intent)
        }

        /**
         * A positive id opens the system contact; otherwise the stored-row screen opens only when
         * CLOUD_NOTE is false, and nothing opens when it is true. Every caller in this activity
         * passes false.
         */
        fun openContact(act: Activity, cr: ContentResolver, id: Long, contactLookUpKey: String, CLOUD_NOTE: Boolean, rowId: Long) {
            if (id > 0) {
                openContactLookup(act, id, contactLookUpKey)
            } else {
                if (!CLOUD_NOTE) {
                    openMakeshiftContact(act, rowId)
                }
            }
        }
    }
}
