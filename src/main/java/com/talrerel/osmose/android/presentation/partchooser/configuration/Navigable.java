/*
 * View contract for showing a summary or details, or hiding the summary.
 */
package com.talrerel.osmose.android.presentation.partchooser.configuration;

public interface Navigable {

	void showSummary();

	void showDetails();

	void hideSummary();
}
