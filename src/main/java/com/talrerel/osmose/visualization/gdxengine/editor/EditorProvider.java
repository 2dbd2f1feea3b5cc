package com.talrerel.osmose.visualization.gdxengine.editor;

/**
 * Any class that provides a {@link ShapeEditor} implements this.
 */
interface EditorProvider {
	/**
	 * Returns the editor this provider supplies.
	 */
	ShapeEditor createEditor();
}
