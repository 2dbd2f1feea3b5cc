/*
 * Pairs a 3D model with the download requests from its document cache entries, so that
 * DownloadQueue can list the model and merge those requests into its own set.
 */
package com.talrerel.osmose.core.app.project.actions;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache2.DocumentCacheEntry;
import com.talrerel.osmose.core.cache2.DownloadRequest;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import java.io.File;
import java.util.List;

/** Stores pending downloads associated to a model. */
public final class ModelDownloads<MODEL extends Model3D<File>> {
	public final MODEL model;
	final List<DownloadRequest> downloads;

	public ModelDownloads(final MODEL model, final List<DocumentCacheEntry> documents) {
		this.model = model;
		this.downloads = Lists.newArrayList();
		// Entries whose getToDownload is absent are skipped, so an empty downloads list means the
		// model has nothing left to fetch.
		for (final DocumentCacheEntry cacheEntry : documents) {
			if (cacheEntry.getToDownload().isPresent()) {
				downloads.add(cacheEntry.getToDownload().get());
			}
		}
	}
}
