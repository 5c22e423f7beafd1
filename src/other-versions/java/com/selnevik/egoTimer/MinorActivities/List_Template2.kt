/*
 * Base activity for list screens. onCreate prepares the helper, settings, TaskDatabase and title,
 * then calls the subclass's initList. Subclasses supply addTask and wire input with setupEditText
 * and setupAddButton, which both pass the bottom edit box's text to addTask. myClickHandlerDel
 * passes a tapped row's id to taskDb and taskHelper and copies the row's text back into the edit
 * box.
 */
package com.selnevik.egoTimer.MinorActivities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Edit.EditTask
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.FocusAdapter
import com.selnevik.egoTimer.UI.KeyboardHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import utils.Logger

abstract class List_Template2 : AppCompatActivity() {

    /**
     * The setters are private, so subclasses can read these but only this class assigns them.
     */
    var addButton: ImageView? = null
        private set
    var editText: EditText? = null
        private set
    var taskDb: TaskDatabase? = null
        private set

    /**
     * This class never assigns these. Reading one before a subclass sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: FocusAdapter
    lateinit var recyclerView: RecyclerView
    var title = ""
        private set
    var settings: Settings2? = null
        private set
    var taskHelper: ActivityHelper? = null
        private set

    private var lastTime: Long = 0

    fun clearEditText() {
        // Because the cast is nullable, a layout without bottomEditText just leaves nothing to
        // clear.
        editText = findViewById<View>(R.id.bottomEditText) as EditText?
        if (editText != null) {
            editText!!.setText("")
        }
    }

    open fun myClickHandlerDel(v: View) {
        // Expects v inside a LinearLayout that sits inside a row LinearLayout. The row's tag is
        // the row id, and the TextView at index 1 of its first child holds the text.
        val p = v.parent as LinearLayout
        val p1 = p.parent as LinearLayout
        val parent: ViewGroup = p1
        val child = parent.getChildAt(0) as LinearLayout
        val child1 = child
        val rowId = getTagText(parent)
        val listInnerText = (child1.getChildAt(1) as TextView).text as String
        taskDb!!.k3(rowId)
        taskHelper!!.l0(rowId, CloudSync.CloudDataType.TASKS)

        // The row's text replaces whatever the edit box held.
        val et = findViewById<View>(R.id.bottomEditText) as EditText
        et.setText("")
        et.append(listInnerText)

    }

    open fun myClickHandlerListItem1(v: View) {}

    fun myClickHandlerNext(v: View?) {
        val intent = Intent(this, Step3_gtTasks::class.java)
        startActivity(intent)
    }

    public override fun onResume() {
        super.onResume()
        LayoutHelper.z(this)
    }

    override fun onPause() {
        super.onPause()
        LayoutHelper.y(this)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        taskHelper = ActivityHelper(this)
        settings = Settings2(this)
        lastTime = settings!!.T()
        taskDb = TaskDatabase(this)
        taskDb!!.y8()
        title = Logger.b()
        // initList runs last, after taskDb, settings and taskHelper are set, so subclass setup can
        // use them.
        initList()
    }

    abstract fun addTask(text: String?)
    abstract fun initList()

    fun setupAddButton() {
        addButton = findViewById<View>(2131296673) as ImageView
        // editText is read with !!, so setupEditText must have run before this button is clicked.
        addButton!!.setOnClickListener {
            Logger.U1("setButtonAdd ADD TO LIST " + editText!!.text)
            addTask(editText!!.text.toString())
        }
        addButton!!.setBackgroundResource(2131231141)
        // swaps the button background while it is pressed
        addButton!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                // Every other action, moves included, restores the normal background. Returning
                // false leaves the event unconsumed, so the click listener still fires.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    addButton!!.setBackgroundResource(2131231148)
                } else {
                    addButton!!.setBackgroundResource(2131231141)
                }
                return false
            }
        })
    }

    fun getTagText(v: View): String {
        var txt = ""
        try {
            // A null or non-String tag makes the cast throw, so the result is "".
            txt = v.tag as String
        } catch (e: Exception) {
            Logger.U1("error no Tag")
        }

        return txt
    }

    fun setupEditText() {
        editText = findViewById<View>(R.id.bottomEditText) as EditText
        KeyboardHelper.c(this, editText!!)
        Logger.Q1(editText)
        editText!!.isSingleLine = false
        editText!!.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only key-down counts, so one Enter press adds once. Consuming Enter means
                // multi-line mode never receives that key.
                if (event.action != KeyEvent.ACTION_DOWN)
                    return false

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    addTask(editText!!.getText().toString())
                    return true
                } else {
                    return false
                }
            }
        })

    }

    fun openEditTask(rowId: String?) {
        val intent = Intent(this, EditTask::class.java)
        val b = Bundle()
        // EditTask receives the row id under the key "RowId".
        b.putString("RowId", rowId)
        intent.putExtras(b)
        startActivity(intent)
    }

    companion object {
        private val LIST_TAG = "ToDolist"
        private val REQUEST_CODE = 1234
    }

}
