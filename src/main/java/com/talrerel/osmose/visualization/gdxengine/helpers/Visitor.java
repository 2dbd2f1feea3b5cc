package com.talrerel.osmose.visualization.gdxengine.helpers;

import com.talrerel.osmose.visualization.gdxengine.poi.ConfigPoint;
import com.talrerel.osmose.visualization.gdxengine.poi.FurnitureNode;
import com.talrerel.osmose.visualization.gdxengine.poi.InfoPoint;

/**
 * Scene poiNodes visitor.
 */
public interface Visitor {

	/**
	 * Handle leaf FurnitureNode.
	 * 
	 * @param furnitureNode
	 *            the furniture node
	 */
	void visit(FurnitureNode furnitureNode);

	/**
	 * Handle leaf InfoPoint.
	 * 
	 * @param infoPoint
	 *            the info point
	 */
	void visit(InfoPoint infoPoint);

	/**
	 * @param configPoint
	 *            the config point
	 */
	void visit(ConfigPoint configPoint);
}
