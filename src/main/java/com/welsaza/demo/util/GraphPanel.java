package com.welsaza.demo.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

/**
 * Static single line graph inside a FrameLayout, so there is one graph per process. setGraph must
 * run before any other method.
 */
public class GraphPanel {
	private static Context mContext;
	private static LineGraphView mGraphView;
	private static FrameLayout mLayoutGraph;
	private static GraphViewSeries mGraphSerires;
	private static GraphViewData mGraphData;
	private static int index = 0;
	private static String mHeader = "- ( - : - )";
	private static int [] mManualYAxisBounds = new int[2];
	private static int [] mViewPort = new int[2];
	private static boolean mBaselineAligned = false;
	private static boolean mDrawBackground = false;
	
	/**
	 * Get{@link Context} & {@link FrameLayout}
	 * then set initial graph
	 * @param context
	 * @param frameLayout
	 */
	public static void setGraph(Context context, FrameLayout frameLayout){
		// The series is created once. Later resets clear its data instead of replacing it.
		mGraphSerires = new GraphViewSeries("data", null, new GraphViewData[] {});
		mContext = context;
		mLayoutGraph = frameLayout;
		mGraphView = new LineGraphView(mContext, mHeader);
		resetGraph();
	}
	
	/**
	 * Reset all data.
	 * The Right way to Reset Graph.
	 */
	public static void fullResetGraph(){
		// The default header becomes the title of views built later by updateGraph.
		// resetGraph keeps the current view and its title.
		mHeader = "- ( - : - )";
		setmManualYAxisBounds(0, 0);
		setmViewPort(0, 0);
		setmBaselineAligned(false);
		setmDrawBackground(false);
		resetGraph();
	}
	
	/**
	 * Reset graph inside
	 */
	public static void resetGraph(){
		// Restarting index at 0 makes updateGraph(y) number points from x = 0 again.
		index = 0;
		mLayoutGraph.removeAllViews();
		mGraphView.removeAllSeries();
		mGraphSerires.resetData(new GraphViewData[] {});
		mGraphView.setGraphViewStyle(new GraphViewStyle(Color.BLACK, Color.BLACK, Color.LTGRAY));
		mGraphView.setBaselineAligned(mBaselineAligned);
		mGraphView.setDrawBackground(mDrawBackground);
		mGraphView.setManualYAxisBounds(mManualYAxisBounds[0], mManualYAxisBounds[1]);
		mGraphView.setViewPort(mViewPort[0], mViewPort[1]);
		mGraphView.setShowLegend(true);
		mGraphView.getGraphViewStyle().setNumHorizontalLabels(5); // optional
		mGraphView.setLegendWidth(160); // optional
		mGraphView.addSeries(mGraphSerires);
		mGraphView.redrawAll();
		mLayoutGraph.addView(mGraphView);
	}
	
	/**
	 * Update graph data automatically
	 * @param y
	 */
	public static void updateGraph(int y){
		// x is the call count since the last reset. Calls with y = 5, 7, 9 plot (0,5), (1,7),
		// (2,9).
		updateGraph(index, y);
		index++;
	}
	
	/**
	 * Update graph data 
	 * @param x
	 * @param y
	 */
	public static void updateGraph(int x, int y){
		mLayoutGraph.removeAllViews();
		// Integer.MIN_VALUE clears the series first, and the point is still appended afterwards.
		if(x == Integer.MIN_VALUE){
			resetGraph();
		}
		mGraphData = new GraphViewData(x,y);
		mGraphSerires.appendData(mGraphData, false);
		// A new view is built on each call, so header and style changes take effect here. The
		// shared series carries the accumulated points.
		mGraphView = new LineGraphView(mContext, mHeader);
		mGraphView.setGraphViewStyle(new GraphViewStyle(Color.BLACK, Color.BLACK, Color.LTGRAY));
		mGraphView.setBaselineAligned(mBaselineAligned);
		mGraphView.setDrawBackground(mDrawBackground);
		// Sliding window. With size 10, x = 25 shows start 15, width 10. Until x reaches size, the
		// stored start is used.
		if(x < mViewPort[1]){
			mGraphView.setViewPort(mViewPort[0], mViewPort[1]);
		}else{
			mGraphView.setViewPort(x - mViewPort[1], mViewPort[1]);
		}
		mGraphView.setManualYAxisBounds(mManualYAxisBounds[0], mManualYAxisBounds[1]);		
		mGraphView.setShowLegend(true);
		mGraphView.getGraphViewStyle().setNumHorizontalLabels(5); // optional
		mGraphView.setLegendWidth(160); // optional
		mGraphView.addSeries(mGraphSerires);
		mGraphView.redrawAll();
		mLayoutGraph.addView(mGraphView);
		
	}
	
	/**
	 * Update Graph data fasted and dirty
	 * )([  warning  ])(
	 * @param x
	 * @param y
	 */
	public static void fastUpdateGraph(int x, int y){
		// Reuses the current view without setting the viewport, so the window does not follow new
		// x values.
		mLayoutGraph.removeAllViews();
		if(x == Integer.MIN_VALUE){
			resetGraph();
		}
		mGraphData = new GraphViewData(x,y);
		mGraphSerires.appendData(mGraphData, false);
		mGraphView.removeAllSeries();
		mGraphView.addSeries(mGraphSerires);
		mGraphView.redrawAll();
		mLayoutGraph.addView(mGraphView);
	}

	/**
	 * Get manual range of Y
	 * @return {0}=> [ i, j ]
	 */
	public static int[] getmManualYAxisBounds() {
		return mManualYAxisBounds;
	}

	/**
	 * Set manual range of Y
	 * @param min
	 * @param max
	 */
	public static void setmManualYAxisBounds(int min, int max) {
		// Stored as [max, min]. Both the reset and update paths pass [0] then [1] to
		// setManualYAxisBounds.
		GraphPanel.mManualYAxisBounds[0] = max;
		GraphPanel.mManualYAxisBounds[1] = min;
	}

	/**
	 * Get viewPort's range of X
	 * {0}=> x: start point
	 * {1}=> size of window range
	 * @return [ x, size ]
	 */
	public static int[] getmViewPort() {
		// Returns the live array, so writes to it change the next redraw.
		return mViewPort;
	}

	/**
	 * Set viewPort's range of X
	 * @param start point of X
	 * @param size window range of X
	 */
	public static void setmViewPort(int start, int size) {
		GraphPanel.mViewPort[0] = start;
		GraphPanel.mViewPort[1] = size;
	}

	/**
	 * Get BaseLine Aligned status
	 * @return Boolean
	 */
	public static boolean ismBaselineAligned() {
		return mBaselineAligned;
	}

	/**
	 * Set BaseLine Aligned status
	 * @param mBaselineAligned
	 */
	public static void setmBaselineAligned(boolean mBaselineAligned) {
		GraphPanel.mBaselineAligned = mBaselineAligned;
	}

	/**
	 * Get Draw Background status
	 * @return Boolean
	 */
	public static boolean ismDrawBackground() {
		return mDrawBackground;
	}

	/**
	 * Set Draw Background status
	 * @param mDrawBackground
	 */
	public static void setmDrawBackground(boolean mDrawBackground) {
		GraphPanel.mDrawBackground = mDrawBackground;
	}

	/**
	 * Get Graph Header
	 * @return String
	 */
	public static String getmHeader() {
		return mHeader;
	}

	/**
	 * Set Graph Header
	 * @param mHeader
	 */
	public static void setmHeader(String mHeader) {
		GraphPanel.mHeader = mHeader;
	}
	
}
