/*
 * Gathers the 3D models, model groups and documents for one loading step, and builds the set of
 * download requests they still need. load rebuilds everything from scratch, and addAll copies
 * another queue's pending inputs through it. hasPending tells whether anything will be shown, and
 * totalSize adds up the bytes left to fetch.
 */
package com.talrerel.osmose.core.app.project.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.cache2.DownloadRequest;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelGroup;

import java.io.File;
import java.util.List;
import java.util.Set;

public final class DownloadQueue {
	public final List<Model3D<File>> models = Lists.newArrayList();
	/**
	 * Each entry pairs a model with its requests; models is the flat list of the same models in
	 * the same order.
	 */
	private final List<ModelDownloads<? extends Model3D<File>>> pendingModels = Lists.newArrayList();
	public final List<ModelGroup<File>> visualizations = Lists.newArrayList();
	private final List<ModelDownloads<? extends ModelGroup<File>>> pendingVisualizations =
			Lists.newArrayList();
	private final List<Document> documents = Lists.newArrayList();
	/** Files to download. */
	public final Set<DownloadRequest> toDownload = Sets.newHashSet();

	public final void clear() {
		this.models.clear();
		this.pendingModels.clear();
		this.visualizations.clear();
		this.pendingVisualizations.clear();
		this.documents.clear();
		this.toDownload.clear();
	}

	/**
	 * load clears this queue first, so afterward it holds only the pending content of toAdd, not a
	 * merge of both queues.
	 */
	public final void addAll(final DownloadQueue toAdd) {
		this.load(toAdd.pendingModels, toAdd.pendingVisualizations, toAdd.documents);
	}

	public final void load(
			final List<? extends ModelDownloads<? extends Model3D<File>>> models,
			final List<? extends ModelDownloads<? extends ModelGroup<File>>> modelGroups,
			final List<Document> documents) {
		// Clearing first makes load a full replacement; calling it twice with the same lists gives
		// the same state, not duplicates.
		this.clear();
		this.pendingModels.addAll(models);
		for (final ModelDownloads<? extends Model3D<File>> modelDownloads : this.pendingModels) {
			this.models.add(modelDownloads.model);
			this.toDownload.addAll(modelDownloads.downloads);
		}
		this.pendingVisualizations.addAll(modelGroups);
		for (final ModelDownloads<? extends ModelGroup<File>> modelDownloads : this
				.pendingVisualizations) {
			this.visualizations.add(modelDownloads.model);
			this.toDownload.addAll(modelDownloads.downloads);
		}
		this.documents.addAll(documents);
		for (final Document document : this.documents) {
			if (!document.isDownloaded()) {
				this.toDownload.add(CacheFiles.toDownloadRequest(document));
			}
		}
	}

	/**
	 * Only models and visualizations count, so a queue holding nothing but documents to download
	 * reports false.
	 */
	public final boolean hasPending() {
		final boolean hasModels = this.hasModels(), hasVisualizations = this.hasVisualizations();
		return hasModels || hasVisualizations;
	}

	public final boolean hasModels() {
		return !this.models.isEmpty();
	}

	public final boolean hasVisualizations() {
		return !this.visualizations.isEmpty();
	}

	/**
	 * Adds getSize over the deduplicated requests; for example, requests of 300 and 700 give 1000,
	 * and an empty set gives 0.
	 */
	public final long totalSize() {
		long total = 0L;
		for (final DownloadRequest toDownload : this.toDownload) {
			total += toDownload.getSize();
		}
		return total;
	}
}
