package com.jjoe64.graphview;

/**
 * Stand-in for GraphView 3's GraphViewStyle (com.jjoe64.graphview), which no registry serves;
 * GraphView 4 has another API. Only the members that GraphPanel uses.
 */
public class GraphViewStyle {
	final int verticalLabelsColor, horizontalLabelsColor, gridColor;
	int numHorizontalLabels = 5;

	public GraphViewStyle(int verticalLabelsColor, int horizontalLabelsColor, int gridColor) {
		this.verticalLabelsColor = verticalLabelsColor;
		this.horizontalLabelsColor = horizontalLabelsColor;
		this.gridColor = gridColor;
	}

	public void setNumHorizontalLabels(int numHorizontalLabels) {
		this.numHorizontalLabels = numHorizontalLabels;
	}
}
