/*
 * Hosts a full-screen drawing screen. It inflates the layout, puts a FingerPaintView into the
 * holder layout, and wires toolbar buttons that set colour, stroke width or eraser size on that
 * view, or undo and clear its strokes. The three picker layouts toggle open and closed, and
 * opening one hides the others. Done and back both render the view to a JPEG in the app's drawings
 * directory on a worker thread, return the file's Uri as the result, then finish. Each start adds
 * one to a drawing counter in the preferences, and that counter decides whether the trial banner
 * shows.
 */
package com.selnevik.egoTimer.FingerPaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.monetization.Constants;
import com.selnevik.egoTimerLight.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class FingerPaint_Activity extends Activity {

	/**
	 * Relative folder that drawingFile appends to either the external or the internal files
	 * directory.
	 */
	public static String DRAWINGS_DIR = "/isoTimer/Drawings/";

	/**
	 * Created in onCreate; settings supplies the orientation and holds the drawing counter that
	 * updateTrialBanner reads.
	 */
	EgoTimerDatabase database;
	AppController trialManager;
	AppPrefs settings;

	FingerPaintView paintView;

	ViewGroup surfaceHolder;
	View colorButton;
	View colorsLayout;
	View blackButton;
	View yellowButton;
	View greenButton;
	View redButton;
	View blueButton;

	View eraserButton;
	View eraserSizesLayout;
	View eraserSmallButton;
	View eraserMediumButton;
	View eraserLargeButton;

	ImageView currentColorImage;

	View strokeWidthButton;
	View strokeWidthsLayout;
	View strokeWidth1Button;
	View strokeWidth2Button;
	View strokeWidth4Button;
	View strokeWidth6Button;
	View strokeWidth10Button;
	View strokeWidth18Button;
	ImageView currentStrokeWidthImage;

	View doneButton;
	View undoButton;
	View trashButton;

	/**
	 * Uses the app's external files directory when storage is mounted, otherwise the internal one,
	 * and creates the drawings folder on demand. A null id still creates the folder but returns
	 * null, which saveBitmap passes on.
	 */
	private File drawingFile(String fid) {

		File file = new File(this.getFilesDir(), DRAWINGS_DIR);

		if (DeviceUtils.isExternalStorageMounted()) {

			file = new File(getExternalFilesDir(null), DRAWINGS_DIR);

		}

		if (!file.exists()) {

			file.mkdirs();
		}

		if (fid != null) {

			return new File(file, fid + ".jpg");
		}
		return null;
	}

	/**
	 * Back saves exactly like the done button; the activity finishes later, from the worker thread
	 * started in saveAndFinish.
	 */
	@Override
	public void onBackPressed() {

		saveAndFinish();
	}

	/**
	 * initLayout must run before setupPaintView, which looks up the holder in the inflated layout.
	 * The counter is incremented before updateTrialBanner, so the current drawing already counts
	 * toward the limit.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trialManager = new AppController(this);
		settings = new AppPrefs(this);
		database = new EgoTimerDatabase(this);
		database.open();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(settings.getOrientationCode());

		initLayout();
		setupPaintView();

		setupExtras();

		settings.incrementAssNotesDrawingStarted();

		updateTrialBanner();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Switches the view to eraser mode, so the next touch down paints in clearColor at px width.
	 * savedColor is left as it is, so picking a width or colour later returns to drawing.
	 */
	private void setEraser(int px) {
		if (paintView != null) {
			paintView.mode = FingerPaintView.DrawMode.Eraser;
			paintView.eraserWidth = px;
			paintView.color = paintView.clearColor;
		}
	}

	/**
	 * Sets both colour fields and leaves eraser mode, so picking a colour while erasing goes
	 * straight back to drawing in that colour.
	 */
	private void setColor(int col) {
		if (paintView != null) {

			paintView.color = col;
			paintView.savedColor = col;
			paintView.mode = FingerPaintView.DrawMode.Freehand;
		}
	}

	/**
	 * Maps the button's value to a pixel width: 1 gives 2, 2 gives 4, 4 gives 8, 6 gives 12, 10
	 * gives 20 and 18 gives 35, and any other value gives 8. It also leaves eraser mode and
	 * restores savedColor, so choosing a width while erasing resumes drawing in the last colour.
	 */
	private void setStrokeWidth(int px) {
		if (paintView != null) {

			int w = 8;
			if (px == 1) {

				w = 2;

			} else if (px == 2) {

				w = 4;

			} else if (px == 4) {

				w = 8;

			} else if (px == 6) {

				w = 12;
			} else if (px == 10) {

				w = 20;
			} else if (px == 18) {

				w = 35;

			}

			paintView.color = paintView.savedColor;
			paintView.strokeWidth = w;
			paintView.mode = FingerPaintView.DrawMode.Freehand;
		}
	}

	/**
	 * Acts as a toggle. Visibility is read before hidePickers, so tapping while the palette is
	 * open just closes it. Opening it closes the other pickers and highlights only this button.
	 */
	private void showColorPalette() {

		boolean vis = colorsLayout.getVisibility() == View.VISIBLE;

		hidePickers();

		if (vis == false) {
			colorsLayout.setVisibility(View.VISIBLE);

			resetPickerBackgrounds();

			colorButton.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);

		}

	}

	/**
	 * Same toggle as the colour palette. The state is captured first, because hidePickers would
	 * otherwise always make it look closed.
	 */
	private void showEraserSizes() {

		boolean vis = eraserSizesLayout.getVisibility() == View.VISIBLE;

		hidePickers();

		if (vis == false) {
			eraserSizesLayout.setVisibility(View.VISIBLE);

			resetPickerBackgrounds();

			eraserButton.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);

		}
	}

	/**
	 * Same toggle pattern, for the stroke width picker.
	 */
	private void showStrokeWidths() {
		boolean vis = strokeWidthsLayout.getVisibility() == View.VISIBLE;

		hidePickers();

		if (vis == false) {
			strokeWidthsLayout.setVisibility(View.VISIBLE);

			resetPickerBackgrounds();

			strokeWidthButton.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);

		}
	}

	/**
	 * Removes every stroke at once; unlike undo, none can be brought back.
	 */
	private void clearDrawing() {
		if (paintView != null) {
			paintView.clear();
		}
	}

	private void undoLastAction() {

		CommonUtils.logDebug("UNDOLASTACTION main ");
		if (paintView != null) {
			paintView.undo();
		}
	}

	/**
	 * The title is built on the UI thread from the Drawing string, an underscore and the current
	 * time in milliseconds, so each save gets a distinct file name.
	 */
	private void saveAndFinish() {

		Calendar now = Calendar.getInstance();
		String title = getString(R.string.Drawing) + "_" + now.getTimeInMillis();

		// Rendering and writing run on a new thread, and finish is posted back with runOnUiThread.
		// A result Uri is set only when there is at least one stroke, a bitmap and a written file.
		// Otherwise the activity finishes without setting one.
		Thread t = new Thread(new Runnable() {
			public void run() {

				if (paintView != null && paintView.paths != null) {
					CommonUtils.logDebug("paintView.paths.size() " + paintView.paths.size());
					if (paintView.paths.size() > 0) {

						Bitmap bmp = renderBitmap();

						if (bmp != null) {

							File file = saveBitmap(title, bmp);

							if (file != null) {
								Uri uri = Uri.fromFile(file);

								setResult(Activity.RESULT_OK, new Intent().setData(uri));
							}

						}
					}
				}

				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		});
		t.start();

	}

	private void setupExtras() {

	}

	/**
	 * Uses INVISIBLE rather than GONE, so the hidden layouts keep their space and the toolbar does
	 * not shift.
	 */
	private void hidePickers() {

		colorsLayout.setVisibility(View.INVISIBLE);
		eraserSizesLayout.setVisibility(View.INVISIBLE);
		strokeWidthsLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns null when writing the file failed, so no result points at a missing or empty image.
	 */
	public File saveBitmap(String fid, Bitmap bitmap) {

		// A null fid gives a null file, which is returned as it is. A failed write deletes the
		// partial file first.
		File file = drawingFile(fid);

		if (file != null && !writeJpeg(file, bitmap)) {

			file.delete();
			return null;
		}
		return file;
	}

	/**
	 * A new view replaces whatever the holder contained and fills it. The holder is made
	 * transparent, so the view's own white background is what shows.
	 */
	private void setupPaintView() {

		int orientation = getResources().getConfiguration().orientation;

		paintView = new FingerPaintView(this, null);

		surfaceHolder = (ViewGroup) findViewById(R.id.llSurfaceViewHolder);
		surfaceHolder.setVisibility(View.VISIBLE);

		surfaceHolder.removeAllViews();

		surfaceHolder.setBackgroundColor(Color.TRANSPARENT);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		surfaceHolder.addView(paintView, layoutParams);

	}

	/**
	 * Passes the paint view to ViewHelpers.captureView; saveAndFinish skips saving when this
	 * returns null.
	 */
	public Bitmap renderBitmap() {

		return ViewHelpers.captureView(paintView);
	}

	/**
	 * Quality 100 is the highest JPEG setting; failures are printed and reported as false, and the
	 * stream is not closed if compress or flush throws.
	 */
	public boolean writeJpeg(File file, Bitmap bitmap) {

		try {
			FileOutputStream fileStream = new FileOutputStream(file);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);

			fileStream.flush();
			fileStream.close();
			return written;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * bindViews must run before setupTouchListeners, which attaches listeners to the views it
	 * finds.
	 */
	public void initLayout() {
		setContentView(R.layout.fingerpaint);

		bindViews();
		setupTouchListeners();
	}

	/**
	 * Puts all three picker buttons back to the bordered style before the open one is highlighted.
	 */
	private void resetPickerBackgrounds() {

		colorButton.setBackgroundResource(R.drawable.bg_shape_blue_border_transp_le_to_bo_ri);
		eraserButton.setBackgroundResource(R.drawable.bg_shape_blue_border_transp_le_to_bo_ri);
		strokeWidthButton.setBackgroundResource(R.drawable.bg_shape_blue_border_transp_le_to_bo_ri);
	}

	/**
	 * Every button follows one pattern. Down shows the pressed background, and any other action,
	 * such as move, up or cancel, restores the normal one. Only up runs the action. Returning true
	 * consumes the gesture, so the up event reaches the same listener.
	 */
	private void setupTouchListeners() {

		// COLOR
		colorButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showColorPalette();
					}
				}
				return true;
			}
		});

		eraserButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showEraserSizes();
					}
				}
				return true;
			}
		});

		blackButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Choosing a colour updates the view, swaps the current colour icon and
						// closes every picker.
						setColor(Color.BLACK);
						currentColorImage.setImageResource(R.drawable.black_dr);
						hidePickers();
					}
				}
				return true;
			}
		});

		yellowButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Yellow as an opaque ARGB value; red, blue and green below are built the
						// same way.
						setColor(Color.argb(255, 223, 223, 35));
						currentColorImage.setImageResource(R.drawable.yellow_dr);
						hidePickers();
					}
				}
				return true;
			}
		});

		redButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						setColor(Color.argb(255, 239, 0, 0));
						currentColorImage.setImageResource(R.drawable.red_dr);
						hidePickers();
					}
				}
				return true;
			}
		});

		blueButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						setColor(Color.argb(255, 0, 0, 255));
						currentColorImage.setImageResource(R.drawable.blue_dr);
						hidePickers();
					}
				}
				return true;
			}
		});

		greenButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						setColor(Color.argb(255, 0, 152, 0));
						currentColorImage.setImageResource(R.drawable.green_dr);
						hidePickers();
					}
				}
				return true;
			}
		});

		strokeWidthButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						showStrokeWidths();
					}
				}
				return true;
			}
		});

		strokeWidth1Button.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Passes the button's value, which setStrokeWidth turns into pixels, 2 in
						// this case.
						setStrokeWidth(1);

						currentStrokeWidthImage.setImageResource(R.drawable.stroke_width_1);
						hidePickers();
					}
				}
				return true;
			}
		});

		strokeWidth2Button.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Becomes 4 pixels in setStrokeWidth.
						setStrokeWidth(2);

						currentStrokeWidthImage.setImageResource(R.drawable.stroke_width_2);
						hidePickers();
					}
				}
				return true;
			}
		});

		strokeWidth4Button.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Becomes 8 pixels, the same as the view's starting width.
						setStrokeWidth(4);

						currentStrokeWidthImage.setImageResource(R.drawable.stroke_width_4);
						hidePickers();
					}
				}
				return true;
			}
		});

		strokeWidth6Button.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Becomes 12 pixels.
						setStrokeWidth(6);

						currentStrokeWidthImage.setImageResource(R.drawable.stroke_width_6);
						hidePickers();
					}
				}
				return true;
			}
		});

		strokeWidth10Button.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Becomes 20 pixels.
						setStrokeWidth(10);

						currentStrokeWidthImage.setImageResource(R.drawable.stroke_width_10);
						hidePickers();
					}
				}
				return true;
			}
		});

		strokeWidth18Button.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Becomes 35 pixels, the widest option.
						setStrokeWidth(18);

						currentStrokeWidthImage.setImageResource(R.drawable.stroke_width_18);
						hidePickers();
					}
				}
				return true;
			}
		});

		eraserSmallButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Eraser widths come from FingerPaintView's constants: 20, 50 and 100
						// pixels for small, medium and large.
						setEraser(FingerPaintView.ERASER_SMALL);
						hidePickers();
					}
				}
				return true;
			}
		});

		eraserMediumButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						setEraser(FingerPaintView.ERASER_MEDIUM);
						hidePickers();
					}
				}
				return true;
			}
		});

		eraserLargeButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						setEraser(FingerPaintView.ERASER_LARGE);
						hidePickers();
					}
				}
				return true;
			}
		});

		doneButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Same save path as the back button, including the case where no strokes
						// means no result is set.
						saveAndFinish();
					}
				}
				return true;
			}
		});

		undoButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Removes the newest stroke, whether drawn or erased, so an eraser stroke
						// can be undone to bring back what it covered.
						undoLastAction();
					}
				}
				return true;
			}
		});

		trashButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Empties the drawing; if nothing is drawn afterwards, done finishes
						// without saving a file.
						clearDrawing();
					}
				}
				return true;
			}
		});
	}

	/**
	 * Looks up every control and sets the starting state: all three pickers hidden, black as the
	 * current colour icon and the width 6 icon shown.
	 */
	public void bindViews() {
		surfaceHolder = (ViewGroup) findViewById(R.id.llSurfaceViewHolder);

		colorButton = findViewById(R.id.btnColor);
		colorsLayout = findViewById(R.id.llColors);
		blackButton = findViewById(R.id.btnColorBlack);
		yellowButton = findViewById(R.id.btnColorYellow);
		greenButton = findViewById(R.id.btnColorGreen);
		redButton = findViewById(R.id.btnColorRed);
		blueButton = findViewById(R.id.btnColorBlue);

		colorsLayout.setVisibility(View.INVISIBLE);

		eraserButton = findViewById(R.id.btnEraser);
		eraserSizesLayout = findViewById(R.id.llEraserSizes);
		eraserSmallButton = findViewById(R.id.imgEraser20);
		eraserMediumButton = findViewById(R.id.btnEraser35);
		eraserLargeButton = findViewById(R.id.imgEraser50);
		eraserSizesLayout = findViewById(R.id.llEraserSizes);

		eraserSizesLayout = findViewById(R.id.llEraserSizes);
		eraserSizesLayout.setVisibility(View.INVISIBLE);

		currentColorImage = (ImageView) findViewById(R.id.imgCurrentColor);
		currentColorImage.setImageResource(R.drawable.black_dr);

		strokeWidthButton = findViewById(R.id.btnStrokeWidth);
		strokeWidthsLayout = findViewById(R.id.llStrokeWidths);
		strokeWidth1Button = findViewById(R.id.btnStrokeWidth1);
		strokeWidth2Button = findViewById(R.id.btnStrokeWidth2);
		strokeWidth4Button = findViewById(R.id.btnStrokeWidth4);
		strokeWidth6Button = findViewById(R.id.btnStrokeWidth6);
		strokeWidth10Button = findViewById(R.id.btnStrokeWidth10);
		strokeWidth18Button = findViewById(R.id.btnStrokeWidth18);
		currentStrokeWidthImage = (ImageView) findViewById(R.id.imgCurrentStrokeWidth);

		currentStrokeWidthImage.setImageResource(R.drawable.stroke_width_6);
		strokeWidthsLayout.setVisibility(View.INVISIBLE);

		doneButton = findViewById(R.id.btnDone);
		undoButton = findViewById(R.id.btnUndo);
		trashButton = findViewById(R.id.btnTrash);
	}

	/**
	 * The banner starts hidden. It shows only when the drawing count is above
	 * Constants.FREE_DRAWINGS_COUNT and isSettingEnabled(0) on the trial manager returns true.
	 */
	private void updateTrialBanner() {

		View txtTrial = findViewById(R.id.txtTrialVersion);
		txtTrial.setVisibility(View.GONE);

		int nrass = settings.getNrTimesAssNotesDrawingStarted();
		if (nrass > Constants.FREE_DRAWINGS_COUNT) {

			if (trialManager.isSettingEnabled(0)) {
				txtTrial.setVisibility(View.VISIBLE);
			}
		}

	}
}
