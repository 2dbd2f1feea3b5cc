/*
 * Declares how project recaps are built and sent. buildRecap turns recap views and RecapOptions
 * into an ExportResult made of a subject, a body and attachment files, and groupByProject splits
 * views into per-project groups. The send methods take a KeyedSubscriptions holder plus RxJava
 * success and error callbacks, so they report their outcome through those callbacks rather than a
 * return value.
 */
package com.talrerel.osmose.core.cart.email;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface ProjectRecapService {

	ExportResult buildRecap( Collection<ProjectRecapView> views, RecapOptions options );
	List<RecapViewsByProject> groupByProject( Collection<ProjectRecapView> views );
	/**
	 * Identifies the project by local ID, and the extra ParametricInformation is optional; unlike
	 * the other send methods, it takes no error callback.
	 */
	void sendRecapWithInfo(
		KeyedSubscriptions subscriptions, long localID, Optional<ParametricInformation> info, Action onSuccess
	);
	void sendProjectRecap(
		KeyedSubscriptions subscriptions, Action onSuccess, Consumer<Throwable> onError,
		ProjectRecapView view
	);
	/**
	 * Sends several views in one call, with an optional Project and a flag saying whether extra
	 * information is included.
	 */
	void sendProjectsRecap(
		KeyedSubscriptions subscriptions, Action onSuccess, Consumer<Throwable> onError,
		List<ProjectRecapView> view, Optional<Project> project, boolean sendInfo
	);

	enum PartGrouping {
		CLASSIC,
		PART_FAMILY,
	}
	enum ProductNameMode {
		CLASSIC,
		PRODUCT_NAMES
	}
	enum UserInfoPosition {
		CLASSIC,
		USER_INFO_AFTER_COURTESY,
		USER_INFO_BEFORE_COURTESY,
		USER_INFO_AFTER_INTRO
	}
	/**
	 * The three layout choices are final and fixed by the constructor, while the fields below stay
	 * mutable after construction.
	 */
	final class RecapOptions implements Serializable {
		public final UserInfoPosition userInfoPosition;
		public final PartGrouping grouping;
		public final ProductNameMode productNameMode;
		public RecapOptions(
			UserInfoPosition userInfoPosition,
			PartGrouping grouping,
			ProductNameMode productNameMode
		) {
			this.userInfoPosition = userInfoPosition;
			this.grouping = grouping;
			this.productNameMode = productNameMode;
		}

		/**
		 * Starts absent and sendToSelf and sendCopy start false, so a new instance sends no form
		 * result and no copies until these are set.
		 */
		public Optional<SenderFormResult> result = Optional.absent();
		public boolean sendToSelf;
		public boolean sendCopy;
	}
	/**
	 * Holds a built recap: a subject, a body and the files to attach.
	 */
	final class ExportResult implements Serializable {
		public final String subject;
		public final String body;
		public final Collection<File> attachments;
		public ExportResult( String subject, String body, Collection<File> attachments ) {
			this.subject = subject;
			this.body = body;
			this.attachments = attachments;
		}
	}
}
