package com.briletor.data.result;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.briletor.data.AppStorage;
import com.briletor.data.UnitType;
import com.briletor.data.UnitsManager;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseResultChart extends View {
	protected final static DecimalFormat defaultFormat = new DecimalFormat();
	protected final static DecimalFormat twoDecimalFormat = new DecimalFormat(
			"0.00");
	/** Result attached to this chart. */
	protected IResultSheet resultSheet;
	// Style customizable attributes.
	/** If true, draw the chart content when no selection is shown. */
	protected boolean showSeries;
	/** If true, draw labels. */
	protected boolean showLabels;
	/** If true, draw markers. */
	protected boolean showMarkers;
	/** If true, draw grid. */
	protected boolean showGrid;
	/** If true, enable interactive mode. */
	protected boolean interactive;
	/** If true, appear as result sheet. */
	protected boolean sheetMode;
	/** If true, presentation layer appear in high density. */
	protected boolean highDensity;
	// Chart rendering.
	/** Bitmap of the chart and layer information. */
	protected Bitmap chartBitmap;
	// Chart Sheet bitmap.
	/** Bitmap of the header for sheet. */
	protected Bitmap headerBitmap;
	/** Bitmap of the footer for sheet. */
	protected Bitmap footerBitmap;
	/** Bitmap of the stamp showing the sheet display name. */
	protected Bitmap stampBitmap;
	/** Logo image. */
	protected Bitmap logoBitmap;
	/** QR code image. */
	protected Bitmap qrBitmap;
	/** Height of header bitmap. */
	protected float headerHeight;
	/** Height of footer bitmap. */
	protected float footerHeight;
	/** Canvas where all graphical object will be drawn (legend, labels, ...). */
	protected Canvas chartCanvas;
	/** Paint used for line drawing. */
	protected Paint linePaint;
	/** Paint used for highlighted line drawing. */
	protected Paint highlightPaint;
	/** Paint used for axis drawing. */
	protected Paint axisPaint;
	/** Paint used for grid drawing. */
	protected Paint gridPaint;
	/** Paint used for text drawing. */
	protected Paint textPaint;
	/** Series for primary data. */
	protected ChartSeries primarySeries;
	/** Series for secondary data. */
	protected ChartSeries secondarySeries;
	// Layer information.
	/** Array of point for primary data. */
	protected List<ChartPoint> pointsPrimary;
	/** Array of point for secondary data 1. */
	protected List<ChartPoint> pointsSecondary;
	/** Array of point for secondary data 2. */
	protected List<ChartPoint> pointsTertiary;
	/** Units manager to convert data to user. */
	protected UnitsManager unitsManager;
	// Type of data.
	/** Label of the left vertical axis. */
	protected String leftLabel;
	/** Label of the right vertical axis. */
	protected String rightLabel;
	/** Label of horizontal axe. */
	protected String bottomLabel;
	/** Primary data type. */
	protected UnitType primaryData;
	/** Secondary data type. */
	protected UnitType secondaryData;
	// Size and position information.
	/** Margins around the plot area. */
	private Rect plotMargins;
	/** Drawing area where axes, grid and trace will be drawn. */
	protected float plotTop;
	protected float plotBottom;
	protected float plotLeft;
	protected float plotRight;
	protected float plotWidth;
	protected float plotHeight;
	/** Label bounding box. */
	private Rect leftLabelBounds;
	private Rect rightLabelBounds;
	private Rect bottomLabelBounds;
	protected float labelScale;
	/**
	 * Set to true if control buffer and setup should be invalidated and setup
	 * before next on draw operation.
	 */
	private boolean needsRebuild;
	/** Indicate the height of graphics area. */
	private int viewHeight;
	/** Indicate the width of graphics area. */
	private int viewWidth;
	/** Device density. */
	protected float density;
	/** Global Flags. */
	protected int stateFlags;

	/** Application context. */
	protected Context context;

	// Interactivity fields
	/** Flag that indicate if selection is currently active. */
	protected boolean selectionActive;
	/**
	 * Index of selected in array of points for currently selected P.I.
	 */
	protected int selectedIndex;
	/**
	 * When selection (interactivity) is active this field track the location of
	 * selected point of interest.
	 */
	protected float selectedX;
	/**
	 * Array containing X values for quantified point of interest.
	 */
	protected float[] sampleX;

	/**
	 * In layout inflation the XML attributes decide the style; with no attributes (built in code)
	 * the chart is set up as a report sheet. sheetMode is only ever set true in that branch.
	 */
	public BaseResultChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Custom XML attributes.
			TypedArray a = context.obtainStyledAttributes(attrs,
					com.briletor.R.styleable.ResultChart);
			int count = a.getIndexCount();
			for (int i = 0; i < count; i++) {
				switch (a.getIndex(i)) {
				case com.briletor.R.styleable.ResultChart_showMarkers:
					showMarkers = a.getBoolean(i, true);
					break;
				case com.briletor.R.styleable.ResultChart_showLabels:
					showLabels = a.getBoolean(i, true);
					break;
				case com.briletor.R.styleable.ResultChart_showGrid:
					showGrid = a.getBoolean(i, true);
					break;
				case com.briletor.R.styleable.ResultChart_showSeries:
					showSeries = a.getBoolean(i, true);
					break;
				case com.briletor.R.styleable.ResultChart_interactive:
					interactive = a.getBoolean(i, true);
					break;
				case com.briletor.R.styleable.ResultChart_highDensity:
					highDensity = a.getBoolean(i, false);
					break;

				}
			}
			// Make sure we make this decision just one time.
			density = context.getResources().getDisplayMetrics().density;
			if (highDensity) {
				density *= 1.3f;
			}
		} else {
			// Default case - Report format.
			showMarkers = true;
			showLabels = true;
			showGrid = true;
			showSeries = true;
			interactive = false;
			sheetMode = true;
			// Load the QR code and logo images for use later.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			qrBitmap = BitmapFactory.decodeResource(context.getResources(),
					com.briletor.R.drawable.qr_code, options);
			logoBitmap = BitmapFactory.decodeResource(context.getResources(),
					com.briletor.R.drawable.logo, options);
			// HQ.
			density = 1.2f;
		}
		this.context = context;
		unitsManager = UnitsManager
				.getInstance(AppStorage.getInstance(context).getPrefs());
		pointsPrimary = new ArrayList<ChartPoint>();
		pointsSecondary = new ArrayList<ChartPoint>();
		pointsTertiary = new ArrayList<ChartPoint>();
		chartCanvas = new Canvas();
		// Style preference (Cool blue)
		linePaint = new Paint();
		highlightPaint = new Paint();
		axisPaint = new Paint();
		gridPaint = new Paint();
		textPaint = new Paint();
		linePaint.setAntiAlias(true);
		// Line style for accel graph.
		linePaint.setColor(Color.BLUE);
		linePaint.setStrokeWidth(2);
		highlightPaint.set(linePaint);
		highlightPaint.setColor(Color.RED);
		if (sheetMode) {
			axisPaint.setAntiAlias(false);
		} else {
			axisPaint.setColor(Color.WHITE);
		}
		axisPaint.setAntiAlias(true);
		axisPaint.setStyle(Style.FILL);
		gridPaint.set(axisPaint);
		gridPaint.setStyle(Style.STROKE);
		if (sheetMode) {
			gridPaint.setColor(Color.LTGRAY);
		} else {
			gridPaint.setColor(Color.DKGRAY);

		}
		textPaint.set(axisPaint);
		textPaint.setTextSize(11 * density);
		textPaint.setTypeface(Typeface.SERIF);
		textPaint.setTextAlign(Align.CENTER);
		primarySeries = new ChartSeries(this);
		secondarySeries = new ChartSeries(this);
		// setupSeries must assign leftLabel, rightLabel and bottomLabel because they are measured
		// right below; a null label would throw on length().
		setupSeries();

		leftLabelBounds = new Rect();
		rightLabelBounds = new Rect();
		bottomLabelBounds = new Rect();
		plotMargins = new Rect();
		Rect sample = new Rect();
		textPaint.getTextBounds(leftLabel, 0, leftLabel.length(),
				leftLabelBounds);

		textPaint.getTextBounds(rightLabel, 0, rightLabel.length(),
				rightLabelBounds);
		textPaint.getTextBounds(bottomLabel, 0, bottomLabel.length(),
				bottomLabelBounds);
		textPaint.getTextBounds("0000", 0, 4, sample);
		// Margins are worked out once here from text sizes. They are fixed ints, and += with a
		// float narrows and drops the fraction.
		if (showLabels) {
			// The top margin takes the height of whichever axis label extends further below its
			// baseline.
			if (leftLabelBounds.bottom >= rightLabelBounds.bottom) {
				plotMargins.top = leftLabelBounds.bottom - leftLabelBounds.top;
			} else {
				plotMargins.top = rightLabelBounds.bottom
						- rightLabelBounds.top;
			}
			plotMargins.bottom = bottomLabelBounds.bottom
					- bottomLabelBounds.top;
			// Left and right label offset.
			plotMargins.left = (leftLabelBounds.right - leftLabelBounds.left)
					/ 2;
			plotMargins.right = (rightLabelBounds.right - rightLabelBounds.left)
					/ 2;
		}
		if (showMarkers) {
			// Both side margins must fit a four-digit marker plus 5*density. For example, "0000"
			// 40px wide at density 2 gives at least 50, then 60 after the padding added below.
			if (plotMargins.right < (int) ((sample.right - sample.left) + 5
					* density)) {
				plotMargins.right = (int) ((sample.right - sample.left) + 5
						* density);
			}
			if (plotMargins.left < (int) ((sample.right - sample.left) + 5
					* density)) {
				plotMargins.left = (int) ((sample.right - sample.left) + 5
						* density);
			}
		}
		if (showLabels) {
			// Add a bit more empty space for plot.
			plotMargins.top += 5 * density * 2;
			plotMargins.bottom += 5 * density * 2;
		}
		if (showMarkers) {
			plotMargins.left += 5 * density;
			plotMargins.right += 5 * density;
			// Leave room for the marker text.
			plotMargins.bottom += (sample.bottom - sample.top) + 5 * density
					* 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuild layer.
		if (needsRebuild) {
			buildBitmap();
		}
		if (chartBitmap != null) {
			// Draw chart with sheet etc.
			canvas.drawBitmap(chartBitmap, 0, 0, null);
			// If interactive mode then draw point of interest.
			if (interactive && selectionActive) {
				drawSelection(canvas);
			} else {
				// Else draw graph.
				if (showSeries) {
					drawContent(canvas);
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Set needsRebuild flag.
		viewWidth = w;
		viewHeight = h;
		needsRebuild = true;
	}

	/**
	 * Update the bitmap layers based on plot width and result sheet value.
	 */
	public void buildBitmap() {
		// Recompute drawing bounds and related state.
		plotTop = plotMargins.top;
		// Plot bounds are relative to the chart area only; header and footer are added outside it.
		plotBottom = viewHeight - plotMargins.bottom;
		plotLeft = plotMargins.left;
		plotRight = viewWidth - plotMargins.right;
		plotWidth = plotRight - plotLeft;
		plotHeight = plotBottom - plotTop;
		// Delete point array since they will be reinitialized, will save on
		// reallocation.
		pointsPrimary.clear();
		pointsSecondary.clear();
		pointsTertiary.clear();
		// Sheet mode needs logoBitmap from the constructor and stampBitmap and headerBitmap from
		// setResultSheet, so setResultSheet must run before the first build. For viewHeight 1000
		// (margin 50): logo 100 and stamp 80 give 150, plus a header of 120 plus 100 gives
		// headerHeight 370.
		if (sheetMode) {
			float height = logoBitmap.getHeight();
			if (height > stampBitmap.getHeight()) {
				height += viewHeight * 0.05f;
			} else {
				height = stampBitmap.getHeight() + viewHeight * 0.05f;
			}
			headerHeight = height;
			headerHeight += headerBitmap.getHeight() + viewHeight * 0.05f * 2;
			// computeLayout sees the new headerHeight but still the previous footerHeight.
			computeLayout();
			if (footerBitmap != null) {
				footerHeight = footerBitmap.getHeight() + viewHeight * 0.05f
						* 2;
			} else {
				footerHeight = 0;
			}

		}
		// The bitmap is the chart area plus header above and footer below. Outside sheet mode both
		// heights stay 0.
		chartBitmap = Bitmap.createBitmap(viewWidth, viewHeight
				+ Math.round(headerHeight) + Math.round(footerHeight),
				Bitmap.Config.ARGB_8888);
		chartCanvas.setBitmap(chartBitmap);
		// Setup data point, useful to optimize drawing later.
		drawChart(chartCanvas);
		needsRebuild = false;
	}

	/**
	 * Redraw chart frame.
	 * 
	 * @param c
	 *            where the chart inside the the view snapshot should be drawn.
	 */
	protected void drawChart(Canvas c) {
		if (sheetMode) {
			c.drawColor(Color.WHITE);
			// drawHeader translates the canvas down by headerHeight and does not restore it.
			// Everything drawn afterwards uses coordinates where the chart area starts at y = 0.
			drawHeader(c);
			if (footerHeight > 0) {
				drawFooter(c);
			}
		}
		// Draw axe & labels.
		if (showLabels) {
			drawLabels(c);
		}
		drawAxes(c);
		// Draw graphic.
		if (resultSheet != null) {
			// Clipping will prevent data to be rendered in the border of graph.
			c.save();
			// Add some margin.
			c.clipRect(plotLeft + 1, plotTop + 1, plotRight - 1, plotBottom - 1);
			if (showGrid) {
				drawGrid(c);
			}
			// Draw series line.
			drawSeriesLine(c, linePaint, secondarySeries, 0.5f);
			drawSeriesLine(c, highlightPaint, primarySeries, 1f);
			c.restore();
			if (showMarkers) {
				drawOverlay(c);
			}
		}
	}

	/**
	 * Draw footer information (appear only on sheet mode).
	 * 
	 * @param canvas
	 */
	protected void drawFooter(Canvas canvas) {
		// Position footer image.
		float margin = 0.05f * viewHeight;
		// In the translated coordinates this is one margin below the chart area, which is why
		// footerHeight counts two margins.
		float top = viewHeight + margin;
		float left = (viewWidth - footerBitmap.getWidth()) / 2;
		RectF rect = new RectF(left, top, footerBitmap.getWidth() + left, top
				+ footerBitmap.getHeight());
		canvas.drawBitmap(footerBitmap, null, rect, null);
	}

	/**
	 * Draw header information (appear only on sheet mode).
	 * 
	 * @param canvas
	 */
	protected void drawHeader(Canvas canvas) {
		canvas.translate(0, headerHeight);
		float margin = 0.05f * viewHeight;
		float logoLeft = margin;
		float stampLeft = viewWidth - margin - stampBitmap.getWidth();
		// Translated back to the top of the bitmap. Logo and stamp share the top row, and the QR
		// code sits 10*density below the logo.
		float top = -headerHeight + margin;
		float qrLeft = margin;
		float qrTop = top + logoBitmap.getHeight() + 10 * density;
		float headerLeft = viewWidth / 2 - headerBitmap.getWidth() / 2;
		// The header text block ends one margin above the chart area.
		float headerTop = -headerBitmap.getHeight() - margin;
		// Draw logo.
		RectF rect = new RectF(logoLeft, top, logoLeft + logoBitmap.getWidth(),
				top + logoBitmap.getHeight());
		canvas.drawBitmap(logoBitmap, null, rect, null);
		// Draw qr code.
		rect = new RectF(qrLeft, qrTop, qrLeft + qrBitmap.getWidth(), qrTop
				+ qrBitmap.getHeight());
		canvas.drawBitmap(qrBitmap, null, rect, null);
		// Draw stamp.
		rect = new RectF(stampLeft, top, stampLeft + stampBitmap.getWidth(),
				top + stampBitmap.getHeight());
		canvas.drawBitmap(stampBitmap, null, rect, null);
		// Draw header text.
		rect = new RectF(headerLeft, headerTop, headerLeft
				+ headerBitmap.getWidth(), headerTop + headerBitmap.getHeight());
		canvas.drawBitmap(headerBitmap, null, rect, null);
	}

	/**
	 * Draw label for both axe, positions are computed from the plot margins.
	 * 
	 * @param canvas
	 *            where axe label should be drawn.
	 */
	protected void drawLabels(Canvas canvas) {
		// y is the vertical middle of the right label, where its legend line is drawn. The line is
		// 30*density long and runs inward from the label's inner edge.
		float y = plotTop - density * 5 - (rightLabelBounds.bottom - rightLabelBounds.top) / 2;
		canvas.drawText(rightLabel, plotRight,
				plotTop - rightLabelBounds.bottom - 5 * density, textPaint);
		canvas.drawLine(plotRight
				- (rightLabelBounds.right - rightLabelBounds.left) / 2 - density * 5, y, plotRight
				- (rightLabelBounds.right - rightLabelBounds.left) / 2 - density * 5
				- density * 30, y, linePaint);
		y = plotTop - density * 5 -  (leftLabelBounds.bottom - leftLabelBounds.top) / 2;
		canvas.drawText(leftLabel, plotLeft, plotTop - leftLabelBounds.bottom
				- 5 * density, textPaint);
		canvas.drawLine(
				plotLeft + (leftLabelBounds.right - leftLabelBounds.left) / 2
						+ 5 * density,
				y,
				plotLeft + (leftLabelBounds.right - leftLabelBounds.left) / 2
						+ 5 * density + 30 * density, y, highlightPaint);
		// The bottom label is centered on the whole view width, not on the plot.
		canvas.drawText(bottomLabel, viewWidth / 2, viewHeight
				- bottomLabelBounds.bottom - 5 * density, textPaint);
	}

	/**
	 * Draw the left, right and bottom axes.
	 * 
	 * @param canvas
	 *            where axes should be drawn.
	 */
	protected void drawAxes(Canvas canvas) {
		// Y axes.
		canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, axisPaint);
		canvas.drawLine(plotRight, plotTop, plotRight, plotBottom, axisPaint);
		// X axis.
		canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, axisPaint);
	}

	/**
	 * Export current bitmap as PNG.
	 * 
	 * @param stream
	 *            where the image should be written.
	 * @return true if the bitmap was written.
	 */
	public boolean saveAsPng(FileOutputStream stream) {
		if (chartBitmap != null) {
			// The quality argument has no effect for PNG, which is lossless.
			return chartBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		}
		return false;
	}

	/**
	 * Return the index of value closest to new value in an array.
	 * 
	 * @param array
	 *            where value should be searched.
	 * @param value
	 * @return the index of closest value near value in array.
	 */
	protected static int nearestIndex(short array[], int value) {
		// Returns 0 for an empty array or when every entry is 100000 or more away. On ties the
		// first index wins.
		int distance = 100000;
		int nearest = 0;
		for (int i = 0; i < array.length; i++) {
			int delta = Math.abs(value - array[i]);
			if (delta < distance) {
				distance = delta;
				nearest = i;
			}
		}
		return nearest;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Ratio is set at 7x10, so we can 0.7
		if (widthMode == MeasureSpec.UNSPECIFIED
				&& heightMode == MeasureSpec.UNSPECIFIED) {
			// Be whatever you want.
			setMeasuredDimension(800, 600);
		} else if ((widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
				&& heightMode == MeasureSpec.UNSPECIFIED) {
			// Height is 0.7 of width, e.g. 1000 gives 700. The spec is rewritten to EXACTLY so
			// super.onMeasure, which sets the final size, keeps the ratio.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// View width match preferred parent width, so follow the 7/10
			// ratio.
			setMeasuredDimension(width, Math.round(width * 0.7f));
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
					Math.round(width * 0.7f), MeasureSpec.EXACTLY);
		} else if ((heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST)
				&& widthMode == MeasureSpec.UNSPECIFIED) {
			// View width match preferred parent height, so follow the 7/10
			// ratio.
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Width is height / 0.7, e.g. 700 gives 1000. When both dimensions are constrained,
			// super.onMeasure alone decides.
			setMeasuredDimension(Math.round(height / 0.7f), height);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
					Math.round(height / 0.7f), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Attach a result sheet to this chart and, in sheet mode, build the header
	 * and stamp bitmaps.
	 * 
	 * @param sheet
	 *            Result sheet to display.
	 */
	public void setResultSheet(IResultSheet sheet) {
		resultSheet = sheet;
		// Rebuild layers on next draw.
		needsRebuild = true;
		// Build bitmap of unchanging information (title, stamp, etc...).
		if (sheetMode) {
			int maxWidth = 0;
			float margin = 10 * density;
			float offset = 5 * density;
			Paint chartTitlePaint = new Paint(textPaint);
			Paint sheetNotePainer = new Paint(textPaint);
			sheetNotePainer.setTextSize(16 * density);
			sheetNotePainer.setTypeface(Typeface.DEFAULT_BOLD);
			Paint infoPaint = new Paint(textPaint);
			infoPaint.setTextSize(12 * density);
			Resources resource = getResources();
			CharSequence smooth[] = getResources().getTextArray(
					com.briletor.R.array.pref_array_smooth);
			String chartTitle = sheet.getVehicleSheet().getName();
			String note = sheet.getVehicleSheet().getNotes();
			// The timestamp is in seconds and becomes milliseconds for Date.
			String timeOfRecord = new Date(sheet.getTimestamp() * 1000L).toLocaleString();
			String smoothText = resource
					.getText(com.briletor.R.string.pref_lst_smooth)
					+ " : "
					+ smooth[sheet.getSheetIndex()];
			if (note == null) {
				note = "";
			}
			// Prepare text render information.
			Rect chartTitleRect = new Rect();
			sheetNotePainer.getTextBounds(chartTitle, 0, chartTitle.length(),
					chartTitleRect);
			Rect noteRect = new Rect();
			infoPaint.getTextBounds(note, 0, note.length(), noteRect);
			Rect timeInfo = new Rect();
			infoPaint.getTextBounds(timeOfRecord, 0, timeOfRecord.length(),
					timeInfo);
			Rect smoothInfo = new Rect();
			chartTitlePaint.getTextBounds(smoothText, 0, smoothText.length(),
					smoothInfo);
			// Find out best width and height for text.
			int titleHeight = chartTitleRect.bottom - chartTitleRect.top;
			int noteHeight = noteRect.bottom - noteRect.top;
			int timeHeight = timeInfo.bottom - timeInfo.top;
			int textHeight = titleHeight + noteHeight + timeHeight
					+ (smoothInfo.bottom - smoothInfo.top);
			// Four lines with one offset between each and one margin above and below. At density 2
			// (margin 20, offset 10), line heights 30+24+24+22 = 100 give a height of 170.
			float height = textHeight + 3 * offset + 2 * margin;
			// Set width to the longest text plus margin on each side.
			maxWidth = (chartTitleRect.right - chartTitleRect.left);
			if (maxWidth <= (timeInfo.right - timeInfo.left)) {
				maxWidth = (timeInfo.right - timeInfo.left);
			}
			if (maxWidth <= (noteRect.right - noteRect.left)) {
				maxWidth = (noteRect.right - noteRect.left);
			}
			if (maxWidth <= (smoothInfo.right - smoothInfo.left)) {
				maxWidth = (smoothInfo.right - smoothInfo.left);
			}
			float width = maxWidth + 2 * margin;
			// Guards the size because createBitmap rejects a zero or negative width or height.
			if (height <= 0) {
				height = 10;
			}
			if (width <= 0) {
				width = 10;
			}
			headerBitmap = Bitmap.createBitmap(Math.round(width),
					Math.round(height), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(headerBitmap);
			// Baseline at margin - top puts the top of the glyphs exactly at margin, since top is
			// negative above the baseline.
			canvas.drawText(chartTitle, width / 2, margin - chartTitleRect.top,
					sheetNotePainer);
			canvas.drawText(note, width / 2, margin + offset + titleHeight
					- noteRect.top, infoPaint);
			canvas.drawText(timeOfRecord, width / 2, 2 * offset + margin
					+ titleHeight + noteHeight - timeInfo.top, infoPaint);
			canvas.drawText(smoothText, width / 2, 3 * offset + margin
					+ titleHeight + noteHeight + timeHeight - smoothInfo.top,
					chartTitlePaint);

			// Build stamp text.
			String stampText = sheet.getDisplayName();
			Rect titleRect = new Rect();
			Paint titlePainter = new Paint(textPaint);
			titlePainter.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
			titlePainter.setTextSize(20 * density);
			titlePainter.getTextBounds(stampText, 0, stampText.length(),
					titleRect);
			// Even an empty display name gives a positive size, because of the two margins.
			height = titleRect.bottom - titleRect.top + 2 * margin;
			width = 2 * margin + (titleRect.right - titleRect.left);
			stampBitmap = Bitmap.createBitmap(Math.round(width),
					Math.round(height), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(stampBitmap);
			canvas.drawText(stampText, width / 2, margin - titleRect.top,
					titlePainter);

			// Draw 1pixel frame.
			// Top line.
			canvas.drawLine(0, 0, width, 0, axisPaint);
			// Right line.
			canvas.drawLine(width, 0, width, height, axisPaint);
			// Bottom line.
			canvas.drawLine(width, height, 0, height, axisPaint);
			// Left line.
			canvas.drawLine(0, height, 0, 0, axisPaint);
		}
	}

	/**
	 * Populate point series array with their coordinate give their coordinate
	 * in absolute value.
	 */
	abstract void setupSeries();

	/**
	 * Draw faded grid for chart.
	 */
	protected abstract void drawGrid(Canvas canvas);

	/**
	 * Draw a series onto the canvas.
	 */
	protected abstract void drawSeriesLine(Canvas c, Paint p, ChartSeries s,
			float level);

	/**
	 * Redraw most interactive or transient information like axe, label, legend.
	 * <b> This methods should not change the paint array or compute it as you
	 * will encourage the programmer to call it</b>
	 */
	protected abstract void drawOverlay(Canvas canvas);

	/**
	 * Compute the layout for sheet like header/footer and center frame.
	 */
	protected abstract void computeLayout();

	/**
	 * Draw point manner requested, as point series are already computed.
	 */
	protected abstract void drawContent(Canvas canvas);

	/**
	 * Draw the current selection based. When nothing is selected, then the
	 * closest one should be drawn.
	 */
	protected abstract void drawSelection(Canvas canvas);

	/**
	 * Draw point label for a given point using X coordinate (to avoid
	 * overlapping of label when multiple point have the same Y coordinate).
	 * 
	 * @param c
	 *            Canvas where toast marker should be drawn.
	 * @param x
	 *            Coordinate of dot on canvas.
	 * @param y
	 *            Coordinate of dot on canvas.
	 * @param label
	 *            Label associated to this dot.
	 * @param paint
	 *            Paint that will be used to properly plot this dot and line to
	 *            attach label.
	 * @param leftLabel
	 *            Position of previously drawn label to avoid overlap. Can be
	 *            nullable. Format is <i>left, top,right, bottom</i>
	 * @return Coordinate of this label <i>left, top, right, bottom</i>.
	 */
	protected RectF drawPointLabel(Canvas c, float x, float y, String label,
			Paint paint, RectF leftLabel) {
		RectF rect = new RectF();
		float dotRadius = 3f * density;
		float leashSize = 9f * density;
		// Paint the marker depending where we are.
		Paint labelPaint = new Paint(textPaint);
		labelPaint.setTextAlign(Align.CENTER);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Text will be drawn above the position.
		Rect textRect = new Rect();
		labelPaint.getTextBounds(label, 0, label.length(), textRect);
		int labelWidth = (textRect.right - textRect.left);
		int labelHeight = textRect.bottom - textRect.top;
		float rightCorner = x + labelWidth / 2 + 1;
		float leftCorner = x - labelWidth / 2 - 1;
		// If the centered label would reach past a plot edge, it is anchored on that edge side of
		// x instead. The bounds are measured again with the new alignment.
		if (rightCorner >= plotRight) {
			labelPaint.setTextAlign(Align.RIGHT);
			labelPaint.getTextBounds(label, 0, label.length(), textRect);
		} else if (leftCorner <= plotLeft) {
			labelPaint.setTextAlign(Align.LEFT);
			labelPaint.getTextBounds(label, 0, label.length(), textRect);
		}
		rect.left = textRect.left + x;
		rect.right = textRect.right + x;
		// The label sits above the dot, separated by the dot radius and a leash of 9*density.
		rect.bottom = y - dotRadius - leashSize;
		rect.top = rect.bottom - labelHeight;
		// Check if collision occur, if it is the case then increase the
		// need gap.
		if (leftLabel != null && RectF.intersects(leftLabel, rect)) {
			rect.bottom = y - dotRadius - (float) (labelHeight * 1.5 + leashSize);
		}
		// Check if we will hit the bottom, if it's the case then move the
		// label up.
		if (rect.bottom + 5 * density >= plotBottom) {
			rect.bottom -= rect.bottom - plotBottom + 5 * density;
		}
		rect.top = rect.bottom - labelHeight;
		// Draw the element.
		c.drawCircle(x, y, dotRadius, paint);
		c.drawLine(x, y - dotRadius, x, rect.bottom, paint);
		// Drawing at bottom - textRect.bottom puts the lowest glyph pixel on rect.bottom.
		c.drawText(label, x, rect.bottom - textRect.bottom, labelPaint);
		// Callers pass this rect back as leftLabel for the next point.
		return rect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (interactive) {
			if (selectionActive) {
				// If first event happen outside of plot area disable.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& !isInside(x, y)) {
					selectionActive = false;
					invalidate();
				} else if (isInside(x, y)) {
					// Touch sets only selectedX; selectedIndex is left unchanged.
					selectedX = x;
					invalidate();
				}
			} else {
				// Selection isn't active, if click inside plot are activate
				// Selection,
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& isInside(x, y)) {
					selectionActive = true;
					selectedX = x;
					invalidate();
				}
			}
		} else {
			return false;
		}
		// Consuming every event while interactive keeps the rest of the gesture coming to this
		// view.
		return true;
	}

	/**
	 * Some devices have a trackball for navigation.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (interactive) {
			float motion = event.getX();
			if (selectionActive) {
				if (motion < 0) {
					if ((selectedIndex - 1) >= 0) {
						selectedIndex--;
					} else {
						return true;
					}
					selectedX = sampleX[selectedIndex];
					invalidate();
				} else if (motion > 0) {
					if ((selectedIndex + 1) < sampleX.length) {
						selectedIndex++;
					} else {
						return true;
					}
					selectedX = sampleX[selectedIndex];
					invalidate();
				}
			} else {
				selectionActive = true;
				if (motion < 0) {
					// The first step starts one sample in from the edge it moves toward, so
					// sampleX needs at least two entries. Zero motion activates selection without
					// moving it.
					selectedIndex = sampleX.length - 2;
					selectedX = sampleX[selectedIndex];
					invalidate();
				} else if (motion > 0) {
					selectedIndex = 1;
					selectedX = sampleX[selectedIndex];
					invalidate();
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (interactive) {
			int key = event.getKeyCode();
			if (selectionActive) {
				if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
					if ((selectedIndex - 1) >= 0) {
						selectedIndex--;
					} else {
						return true;
					}
					selectedX = sampleX[selectedIndex];
					invalidate();
				} else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
					if ((selectedIndex + 1) < sampleX.length) {
						selectedIndex++;
					} else {
						return true;
					}
					selectedX = sampleX[selectedIndex];
					invalidate();
				} else {
					return false;
				}
			} else {
				selectionActive = true;
				if (key== KeyEvent.KEYCODE_DPAD_LEFT) {
					// Same starting rule as the trackball: at least two samples are needed.
					selectedIndex = sampleX.length - 2;
					selectedX = sampleX[selectedIndex];
					invalidate();
				} else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
					selectedIndex = 1;
					selectedX = sampleX[selectedIndex];
					invalidate();
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Return true if point of interest passed, in parameter are inside the
	 * drawing area. Basically x,y should be inside a rectangle.
	 */
	private boolean isInside(float x, float y) {
		// Strict bounds, so a touch exactly on an axis line is outside.
		return plotLeft  < x && plotRight > x && plotTop < y
				&& plotBottom > y;
	}

	/**
	 * Return the position of the series that is closest to the point coordinate
	 * given
	 */
	protected int findNearestX(float x) {
		boolean stop = false;
		int nearest = 0;
		int LOW = 0;
		// sampleX must be sorted ascending and non-empty; an empty array makes HIGH -1 and the
		// lookup throws.
		int HIGH = sampleX.length - 1;
		while (!stop) {
			if (HIGH - LOW <= 1) {
				// Two element search, find nearest or one, which one is close
				// to X.
				if (Math.abs(sampleX[HIGH] - x) > Math.abs(sampleX[LOW] - x)) {
					nearest = LOW;
				} else {
					nearest = HIGH;
				}
				stop = true;
				break;
			}
			// Binary search step.
			int index = (HIGH + LOW) / 2;
			// Example: sampleX {0,10,20,30}, x 14. The midpoint 10 <= 14 and 20 >= 14, and 14 is
			// nearer 10, so the result is 1.
			if (sampleX[index] <= x) {
				if ((index + 1) < sampleX.length) {
					if (sampleX[index + 1] >= x) {
						// Found it.
						if (Math.abs(sampleX[index] - x) > Math.abs(sampleX[index
								+ 1] - x)) {
							++index;
						}
						nearest = index;
						stop = true;
						break;
					} else {
						LOW = index;
					}
				} else {
					nearest = index;
					stop = true;
					break;
				}

			} else {
				// LOW and HIGH only move toward each other, so the gap shrinks until it is at most
				// 1.
				HIGH = index;
			}
		}
		return nearest;
	}

	/**
	 * Export current document to PNG.
	 * 
	 * @param width
	 *            Width of buffer (same format as graph screen mean 7/10 ratio).
	 * @param height
	 *            Height of buffer (same format as graph screen mean 7/10
	 *            ratio).
	 * @param stream
	 *            where document compressed image should be written.
	 */
	public void exportPng(int width, int height, FileOutputStream stream) {
		// These replace the on-screen size for the export only; it comes back below and the next
		// draw rebuilds at it.
		viewWidth = width;
		viewHeight = height;
		buildBitmap();
		// Content is drawn whatever showSeries or the selection state is. The image height is
		// height plus header and footer.
		drawContent(chartCanvas);
		saveAsPng(stream);
		viewWidth = getWidth();
		viewHeight = getHeight();
		needsRebuild = true;
	}
}
