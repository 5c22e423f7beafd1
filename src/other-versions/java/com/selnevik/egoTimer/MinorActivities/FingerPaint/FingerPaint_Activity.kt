/*
 * Runs a full-screen finger-drawing screen that hands the finished picture back to its caller as a
 * file Uri. onCreate builds the helpers, registers the back handler, inflates the layout, binds
 * every toolbar view, attaches the touch listeners and then puts a fresh FingerPaintView in the
 * container. Toolbar taps change the view's CURRENT_* properties to set color, stroke type and
 * width, and the three option panels are shown one at a time. Done and back both run saveDrawing.
 * It captures the view on a worker thread, writes a JPEG, sets RESULT_OK with the file Uri when at
 * least one path exists, and then finishes the activity.
 */
package com.selnevik.egoTimer.MinorActivities.FingerPaint

import common.TimeUnits
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.Helpers.ConnectivityChecker
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.TaskDatabase
import logging.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

class FingerPaint_Activity : AppCompatActivity() {

    /**
     * appHelper, settings and tracker are lateinit and are assigned at the top of onCreate, before
     * any method here reads them.
     */
    private lateinit var appHelper: ActivityHelper
    private lateinit var settings: Settings2
    private lateinit var tracker: TaskDatabase
    /**
     * Stays null until setupPaintView runs. The ?. calls that reach it do nothing before that
     * point.
     */
    private var paintView: FingerPaintView? = null
    private var paintContainer: ViewGroup? = null

    /**
     * These view fields are filled by findViews. setupListeners and the panel methods dereference
     * them with !!, so findViews must run first, and any id missing from the layout throws at that
     * point.
     */
    private var btnColorToggle: View? = null
    private var llColors: View? = null
    private var btnColorBlack: View? = null
    private var btnColorYellow: View? = null
    private var btnColorGreen: View? = null
    private var btnColorRed: View? = null
    private var btnColorBlue: View? = null

    private var btnEraserToggle: View? = null
    private var llEraserSizes: View? = null
    private var btnEraser20: View? = null
    private var btnEraser35: View? = null
    private var btnEraser50: View? = null
    private var colorIndicator: ImageView? = null

    private var btnStrokeToggle: View? = null
    private var llStrokeWidths: View? = null
    private var btnStrokeWidth1: View? = null
    private var btnStrokeWidth2: View? = null
    private var btnStrokeWidth4: View? = null
    private var btnStrokeWidth6: View? = null
    private var btnStrokeWidth10: View? = null
    private var btnStrokeWidth18: View? = null
    private var strokeIndicator: ImageView? = null
    private var btnDone: View? = null
    private var btnUndo: View? = null
    private var btnTrash: View? = null

    /**
     * Tapping the toggle again while its panel is open only closes the panel. Otherwise every
     * panel is hidden first, so at most one is ever open, and the button backgrounds are reset so
     * that only this toggle shows the active background.
     */
    private fun toggleColorPanel() {
        if (llColors!!.visibility == View.VISIBLE) {
            hidePanels()
            return
        }
        hidePanels()
        llColors!!.visibility = View.VISIBLE
        resetButtonBackgrounds()
        btnColorToggle!!.setBackgroundResource(R.drawable.ic_button_bg)
    }

    /**
     * Works like toggleColorPanel but for the eraser sizes panel. Opening it closes the color and
     * stroke panels.
     */
    private fun toggleEraserPanel() {
        if (llEraserSizes!!.visibility == View.VISIBLE) {
            hidePanels()
            return
        }
        hidePanels()
        llEraserSizes!!.visibility = View.VISIBLE
        resetButtonBackgrounds()
        btnEraserToggle!!.setBackgroundResource(R.drawable.ic_button_bg)
    }

    /**
     * Works like toggleColorPanel but for the stroke widths panel. Opening it closes the other two
     * panels.
     */
    private fun toggleStrokePanel() {
        if (llStrokeWidths!!.visibility == View.VISIBLE) {
            hidePanels()
            return
        }
        hidePanels()
        llStrokeWidths!!.visibility = View.VISIBLE
        resetButtonBackgrounds()
        btnStrokeToggle!!.setBackgroundResource(R.drawable.ic_button_bg)
    }

    private fun clearCanvas() {
        // Removes every drawn path through the view. It does nothing when the view has not been
        // created yet.
        paintView?.clearPaths()
    }

    private fun saveDrawing() {

        // The name is the draw_in_area string, an underscore and the current epoch milliseconds,
        // for example "<label>_123456789". Two saves in the same millisecond would get the same
        // name.
        val cal = Calendar.getInstance()
        val fName =
            getString(R.string.draw_in_area) + "_" + cal.timeInMillis

        // Saves the drawing off the UI thread, then closes the activity
        val t: Thread = Thread {
            // A result is set only when the view holds at least one path and both the capture and
            // the write succeed. In every other case the caller gets the default activity result.
            if (paintView != null && paintView!!.paths != null) {
                Logger.log("paintView.paths.size() " + paintView!!.paths.size)
                if (paintView!!.paths.size > 0) {
                    val screenshot: Bitmap? =
                        captureBitmap()
                    if (screenshot != null) {
                        val imageFile: File? =
                            saveBitmap(fName, screenshot)
                        if (imageFile != null) {
                            val imageURI: Uri =
                                Uri.fromFile(imageFile)
                            setResult(
                                RESULT_OK,
                                Intent().setData(imageURI)
                            )
                        }
                    }
                }
            }
            // finish is posted back to the UI thread and runs on every branch, so the screen
            // closes whether or not a file was saved.
            runOnUiThread(Runnable {
                finish()
            })
        }

        t.start()
    }


    /**
     * Returns the File only when it exists after writing. writeBitmapToFile deletes the file when
     * the write fails, so a failed save returns null.
     */
    fun saveBitmap(fName: String?, screenshot: Bitmap?): File? {
        val imageFile: File? =
            createDrawingFile(fName)

        // A null fName gives no file, so nothing is written and null is returned.
        if (imageFile != null) {
            writeBitmapToFile(imageFile, screenshot)
        }
        return if (imageFile != null && imageFile.exists()) imageFile else null
    }

    /**
     * Files go under the app's internal filesDir, but switch to the app-specific external files
     * dir whenever ConnectivityChecker.isOnline() returns true. The folder is created on demand,
     * and the result is "<fName>.jpg" inside it, or null for a null name.
     */
    private fun createDrawingFile(fName: String?): File? {
        var dir =
            File(filesDir, drawingsDir)

        if (ConnectivityChecker.isOnline()) {
            dir =
                File(this.getExternalFilesDir(null), drawingsDir)
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }

        return if (fName != null) {
            File(dir, "$fName.jpg")
        } else null
    }


    /**
     * INVISIBLE keeps each panel's layout space, so opening or closing a panel does not move the
     * surrounding views. The toggle buttons' backgrounds are left untouched.
     */
    private fun hidePanels() {
        llColors!!.visibility = View.INVISIBLE
        llEraserSizes!!.visibility = View.INVISIBLE
        llStrokeWidths!!.visibility = View.INVISIBLE
    }

    /**
     * Must run after setContentView, because it looks up the container in the inflated layout.
     * removeAllViews drops whatever the container held, so a second call would replace the drawing
     * view with an empty one.
     */
    private fun setupPaintView() {
        val orientation = resources.configuration.orientation

        paintView = FingerPaintView(this, null)

        paintContainer =
            findViewById<View>(R.id.rlFingerPaintContainer) as ViewGroup

        paintContainer?.visibility = View.VISIBLE

        paintContainer?.removeAllViews()
        paintContainer?.setBackgroundColor(Color.TRANSPARENT)
        val oLLParam =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT
            )

        // The view fills the container, so the area captured later is the whole container.
        paintContainer?.addView(paintView, oLLParam)

    }

    /**
     * Puts all three toggles back to the inactive background. The toggle methods then mark the one
     * being opened.
     */
    private fun resetButtonBackgrounds() {
        btnColorToggle!!.setBackgroundResource(R.drawable.ic_button_bg_inactive)
        btnEraserToggle!!.setBackgroundResource(R.drawable.ic_button_bg_inactive)
        btnStrokeToggle!!.setBackgroundResource(R.drawable.ic_button_bg_inactive)
    }

    /**
     * Every listener follows the same pattern. ACTION_DOWN shows the pressed background, and any
     * other action restores the normal one, so the pressed look ends at the first move event. Only
     * ACTION_UP runs the action, and the touch position is not checked, so lifting after sliding
     * off the button still triggers it. Each returns true, which consumes the event, so the view's
     * own click handling never runs.
     */
    private fun setupListeners() {

        btnColorToggle!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    toggleColorPanel()
                }
            }
            true
        }

        btnEraserToggle!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    toggleEraserPanel()
                }
            }
            true
        }


        // A color pick sets the freehand color, updates the color indicator image and closes every
        // panel. Through selectColor it also leaves eraser mode.
        btnColorBlack!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectColor(Color.BLACK)
                    colorIndicator!!.setImageResource(R.drawable.black_circle)
                    hidePanels()
                }
            }
            true
        }

        btnColorYellow!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    // Colors are fully opaque ARGB values. Black uses the platform constant.
                    selectColor(Color.argb(255, 223, 223, 35))
                    colorIndicator!!.setImageResource(R.drawable.paint_yellow)
                    hidePanels()
                }
            }
            true
        }


        btnColorRed!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectColor(Color.argb(255, 239, 0, 0))
                    colorIndicator!!.setImageResource(R.drawable.paint_red)
                    hidePanels()
                }
            }
            true
        }

        btnColorBlue!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectColor(Color.argb(255, 0, 0, 255))
                    colorIndicator!!.setImageResource(R.drawable.paint_blue)
                    hidePanels()
                }
            }
            true
        }

        btnColorGreen!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectColor(Color.argb(255, 0, 152, 0))
                    colorIndicator!!.setImageResource(R.drawable.paint_green)
                    hidePanels()
                }
            }
            true
        }

        btnStrokeToggle!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    toggleStrokePanel()
                }
            }
            true
        }
        // The number passed is the button's own label. selectStrokeWidth turns it into the real
        // width, here 1 becomes 2.
        btnStrokeWidth1!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectStrokeWidth(1)
                    strokeIndicator!!.setImageResource(R.drawable.ic_stroke_width_1)
                    hidePanels()
                }
            }
            true
        }

        btnStrokeWidth2!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectStrokeWidth(2)
                    strokeIndicator!!.setImageResource(R.drawable.ic_stroke_width_2)
                    hidePanels()
                }
            }
            true
        }

        btnStrokeWidth4!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {

                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectStrokeWidth(4)
                    // Indicator images follow the button's position in the row, not its number, so
                    // the 4 button shows ic_stroke_width_3.
                    strokeIndicator!!.setImageResource(R.drawable.ic_stroke_width_3)
                    hidePanels()
                }
            }
            true
        }
        btnStrokeWidth6!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectStrokeWidth(6)
                    strokeIndicator!!.setImageResource(R.drawable.ic_stroke_width_4)
                    hidePanels()
                }
            }
            true
        }
        btnStrokeWidth10!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectStrokeWidth(10)
                    strokeIndicator!!.setImageResource(R.drawable.ic_stroke_width_5)
                    hidePanels()
                }
            }
            true
        }
        btnStrokeWidth18!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectStrokeWidth(18)
                    strokeIndicator!!.setImageResource(R.drawable.ic_stroke_width_6)
                    hidePanels()
                }
            }
            true
        }

        // The eraser buttons pass widths taken from FingerPaintView's own fields rather than the
        // numbers in their names. They do not change either indicator, so the color indicator
        // keeps showing the last color picked.
        btnEraser20!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)

                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    selectEraser(FingerPaintView.defaultEraserWidth)
                    hidePanels()
                }
            }
            true
        }

        btnEraser35!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {

                    selectEraser(FingerPaintView.eraserWidthMax)
                    hidePanels()
                }
            }
            true
        }

        btnEraser50!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {

                    selectEraser(FingerPaintView.strokeWidthMax)
                    hidePanels()
                }
            }
            true
        }

        btnDone!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {

                    // Done and the back gesture reach the same save-and-finish path.
                    saveDrawing()
                }
            }
            true
        }

        btnUndo!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {

                    // The undo itself is done by FingerPaintView.undoLastAction.
                    undoLastStroke()
                }
            }
            true
        }

        btnTrash!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.ic_button_bg_pressed)
            } else {
                view.setBackgroundResource(R.drawable.ic_button_bg)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    clearCanvas()
                }
            }
            true
        }
    }

    /**
     * CURRENT_COLOR is replaced by the eraser color, but CURRENT_FREEHAND_COLOR is left alone.
     * That way selectStrokeWidth or a later pen action can bring back the last picked color.
     */
    private fun selectEraser(eraserWidth: Int) {
        paintView?.apply {
            CURRENT_STROKETYPE = FingerPaintView.StrokeType.Eraser
            CURRENT_ERASER_STROKE_WIDTH = eraserWidth
            CURRENT_COLOR = CURRENT_ERASER_COLOR
        }
    }

    /**
     * Setting CURRENT_FREEHAND_COLOR as well records the pick, so the color survives a trip
     * through eraser mode. Choosing any color switches back to freehand strokes.
     */
    private fun selectColor(selColor: Int) {
        paintView?.apply {
            CURRENT_COLOR = selColor
            CURRENT_FREEHAND_COLOR = selColor
            CURRENT_STROKETYPE = FingerPaintView.StrokeType.Freehand
        }
    }

    /**
     * Maps the button number to the freehand width: 1→2, 2→4, 4→8, 6→12, 10→20, 18→35. Any other
     * value keeps 8. For example, btnStrokeWidth10 passes 10, and the view draws at 20.
     * CURRENT_COLOR is restored from CURRENT_FREEHAND_COLOR, so choosing a width after erasing
     * resumes with the last picked color.
     */
    private fun selectStrokeWidth(eraserWidth: Int) {

        var selEraserWidth = 8

        when (eraserWidth) {
            1 -> selEraserWidth = 2
            2 -> selEraserWidth = 4
            4 -> selEraserWidth = 8
            6 -> selEraserWidth = 12
            10 -> selEraserWidth = 20
            18 -> selEraserWidth = 35
        }

        paintView?.apply {
            CURRENT_COLOR = CURRENT_FREEHAND_COLOR
            CURRENT_FREEHAND_STROKE_WIDTH = selEraserWidth
            CURRENT_STROKETYPE = FingerPaintView.StrokeType.Freehand
        }
    }

    /**
     * These setters only store the view they are given. findViews passes them straight from
     * findViewById, which returns null for an id that is not in the layout.
     */
    fun setBtnColor(btnColor: View?) {
        this.btnColorToggle = btnColor
    }

    fun setLlColors(llColors: View?) {
        this.llColors = llColors
    }

    fun setBtnColorBlack(btnColorBlack: View?) {
        this.btnColorBlack = btnColorBlack
    }

    fun setBtnColorYellow(btnColorYellow: View?) {
        this.btnColorYellow = btnColorYellow
    }

    fun setBtnColorGreen(btnColorGreen: View?) {
        this.btnColorGreen = btnColorGreen
    }

    fun setBtnColorRed(btnColorRed: View?) {
        this.btnColorRed = btnColorRed
    }

    fun setBtnColorBlue(btnColorBlue: View?) {
        this.btnColorBlue = btnColorBlue
    }

    fun setBtnEraser(btnEraser: View?) {
        this.btnEraserToggle = btnEraser
    }

    fun setLlEraserSizes(llEraserSizes: View?) {
        this.llEraserSizes = llEraserSizes
    }

    fun setBtnEraser20(btnEraser20: View?) {
        this.btnEraser20 = btnEraser20
    }

    fun setBtnEraser35(btnEraser35: View?) {
        this.btnEraser35 = btnEraser35
    }

    fun setBtnEraser50(btnEraser50: View?) {
        this.btnEraser50 = btnEraser50
    }

    fun setBtnStrokeWidth(btnStroke: View?) {
        this.btnStrokeToggle = btnStroke
    }

    fun setLlStrokeWidths(llStrokeWidths: View?) {
        this.llStrokeWidths = llStrokeWidths
    }

    fun setBtnStrokeWidth1(btnStrokeWidth1: View?) {
        this.btnStrokeWidth1 = btnStrokeWidth1
    }

    fun setBtnStrokeWidth2(btnStrokeWidth2: View?) {
        this.btnStrokeWidth2 = btnStrokeWidth2
    }

    fun setBtnStrokeWidth4(btnStrokeWidth4: View?) {
        this.btnStrokeWidth4 = btnStrokeWidth4
    }

    fun setBtnStrokeWidth6(btnStrokeWidth6: View?) {
        this.btnStrokeWidth6 = btnStrokeWidth6
    }

    fun setBtnStrokeWidth10(btnStrokeWidth10: View?) {
        this.btnStrokeWidth10 = btnStrokeWidth10
    }

    fun setBtnStrokeWidth18(btnStrokeWidth18: View?) {
        this.btnStrokeWidth18 = btnStrokeWidth18
    }

    /**
     * The info button starts GONE. It is shown only when settings.reminderCount is strictly
     * greater than TimeUnits.reminderThreshold() and appHelper.isFlagSet(0) is also true. onCreate
     * calls this after settings.markFirstRun.
     */
    private fun updateVisibility() {
        val f: View = findViewById(R.id.btnEmojisInfo)
        f.visibility = View.GONE

        if (settings.reminderCount >
            TimeUnits.reminderThreshold()
        ) {
            if (appHelper.isFlagSet(0)) {
                f.visibility = View.VISIBLE
            }
        }
    }

    private fun init() {
    }

    /**
     * The callback is enabled from the start and tied to this activity's lifecycle. Back therefore
     * no longer finishes the activity directly: it runs saveDrawing, which finishes once the
     * worker thread is done.
     */
    fun initBackHandler() {
        val onBackPressedCallback: OnBackPressedCallback =
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    // Handle the back button event
                    onBackRequested()
                }
            }
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

    }

    /**
     * setContentView has to come before LayoutHelper.applyLayout and findViews, since both look up
     * views in this layout. findViews has to come before setupListeners, which dereferences the
     * found views with !!.
     */
    fun initLayout() {
        setContentView(R.layout.finger_dialog_old)

        LayoutHelper.applyLayout(
            this,
            findViewById<View>(R.id.rlMyDialogBG) as ViewGroup
        )

        findViews()
        setupListeners()
    }

    fun findViews() {

        paintContainer =
            findViewById<View>(R.id.rlFingerPaintContainer) as ViewGroup


        setBtnColor(findViewById(R.id.btnDialogFingerPaintColorTogle))

        setLlColors(findViewById(R.id.llDialogFingerPaintColorsContainer))
        setBtnColorBlack(findViewById(R.id.btnDialogFingerPaintColorBlack))
        setBtnColorBlue(findViewById(R.id.btnDialogFingerPaintColorBlue))
        setBtnColorGreen(findViewById(R.id.btnDialogFingerPaintColorGreen))
        setBtnColorRed(findViewById(R.id.btnDialogFingerPaintColorRed))
        setBtnColorYellow(findViewById(R.id.btnDialogFingerPaintColorYellow))

        // Every panel starts hidden, so the first tap on any toggle opens its panel.
        this.llColors!!.visibility = View.INVISIBLE

        setBtnEraser(findViewById(R.id.btnDialogFingerPaintEraserTogle))

        setLlEraserSizes(findViewById(R.id.llDialogFingerPaintEraserSizesContainer))
        setBtnEraser20(findViewById(R.id.btnDialogFingerPaintEraserSize20))
        setBtnEraser35(findViewById(R.id.btnDialogFingerPaintEraserSize35))
        setBtnEraser50(findViewById(R.id.btnDialogFingerPaintEraserSize50))
        setLlEraserSizes(findViewById(R.id.llDialogFingerPaintEraserSizesContainer))
        setLlEraserSizes(findViewById(R.id.llDialogFingerPaintEraserSizesContainer))

        this.llEraserSizes!!.visibility = View.INVISIBLE

        colorIndicator = findViewById<View>(R.id.ivDialogFingerPaintColorIndicator) as ImageView
        // The color indicator starts as the black circle, the image the black button sets.
        colorIndicator!!.setImageResource(R.drawable.black_circle)

        setBtnStrokeWidth(findViewById(R.id.btnDialogFingerPaintStrokeWidthToggle))

        setLlStrokeWidths(findViewById(R.id.llDialogFingerPaintStrokeContainer))

        setBtnStrokeWidth1(findViewById(R.id.btnDialogFingerPaintStrokeWidth1))
        setBtnStrokeWidth2(findViewById(R.id.btnDialogFingerPaintStrokeWidth2))
        setBtnStrokeWidth4(findViewById(R.id.btnDialogFingerPaintStrokeWidth4))
        setBtnStrokeWidth6(findViewById(R.id.btnDialogFingerPaintStrokeWidth6))
        setBtnStrokeWidth10(findViewById(R.id.btnDialogFingerPaintStrokeWidth10))
        setBtnStrokeWidth18(findViewById(R.id.btnDialogFingerPaintStrokeWidth18))

        strokeIndicator = findViewById<View>(R.id.ivDialogFingerPaintStrokeWidthIndicator) as ImageView
        // The stroke indicator starts with the image the 6 button sets.
        strokeIndicator!!.setImageResource(R.drawable.ic_stroke_width_4)

        this.llStrokeWidths!!.visibility = View.INVISIBLE
        setBtnDone(findViewById(R.id.btnDialogFingerPaintDone))
        setBtnUndo(findViewById(R.id.btnDialogFingerPaintUndo))
        setBtnTrash(findViewById(R.id.btnDialogFingerPaintTrash))
    }

    private fun undoLastStroke() {
        Logger.log("UNDOLASTACTION main ")
        paintView?.undoLastAction()
    }

    fun setBtnDone(btnDone: View?) {
        this.btnDone = btnDone
    }

    fun setBtnUndo(btnUndo: View?) {
        this.btnUndo = btnUndo
    }

    fun setBtnTrash(btnTrash: View?) {
        this.btnTrash = btnTrash
    }

    /**
     * The order matters. The helpers and settings must exist before setRequestedOrientation and
     * updateVisibility read them, the layout must be inflated before setupPaintView fills its
     * container, and the back callback is registered before any content appears.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appHelper = ActivityHelper(this)
        settings = Settings2(this)
        tracker = TaskDatabase(this)
        tracker.open()

        initBackHandler()
        // Sets the fullscreen window flag so the status bar is hidden while drawing.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // The orientation is taken from the stored settings rather than from the manifest.
        setRequestedOrientation(
            settings.orientation
        )

        initLayout()

        setupPaintView()

        init()
        settings.markFirstRun()
        updateVisibility()
    }


    /**
     * Called by the back callback. Back saves and closes the screen exactly as Done does.
     */
    fun onBackRequested() {
        saveDrawing()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    fun captureBitmap(): Bitmap? {
        // Throws if paintView is null. saveDrawing, the only caller in this file, checks paintView
        // first.
        return LayoutHelper.captureView(paintView!!)
    }

    fun writeBitmapToFile(f: File?, bitmap: Bitmap?) {
        // Every failure is caught and printed, and the file is deleted so callers can tell a
        // failed write from a successful one. If compress throws, close() is skipped and the
        // stream stays open.
        try {
            val oFileOutputStream = FileOutputStream(f)
            // written starts as true, so a null bitmap leaves an empty file that is kept and
            // reported as saved.
            var written = true

            if (bitmap != null) {
                // Quality 100 is the highest JPEG quality. compress returns false on failure, and
                // the file is then deleted below.
                written = bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    oFileOutputStream
                )
            }

            oFileOutputStream.flush()
            oFileOutputStream.close()
            if (!written) {
                f?.delete()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            f?.delete()
        } catch (e: IOException) {
            e.printStackTrace()
            f?.delete()
        }
    }

    companion object {

        /**
         * The folder path is joined onto either the internal or the external app directory by
         * createDrawingFile. File(parent, child) treats the leading slash as part of the child
         * path, so the folder stays inside the parent directory.
         */
        private var drawingsDir = "/isoTimer/Drawings/"
    }
}
