/*
 * Shows a recap panel that hosts either a list fragment or a single-configuration fragment, up to
 * two action buttons and a price total. In onAttach the fragment registers with the price service
 * and the presenter and looks up the presenter and sender. onCreate then gives the presenter the
 * scene controller's current change, and onCreateView binds the widgets, picks the buttons for the
 * controller type, and draws the first content and price. Later presenter callbacks and data
 * changes go through updateContent and refreshPrice, which do nothing while no view is attached.
 * onDetach undoes the registrations from onAttach.
 */
package com.talrerel.osmose.android.activities.recap;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.RecapController;
import com.talrerel.osmose.android.presentation.partchooser.RecapSender;
import com.talrerel.osmose.android.presentation.partchooser.RecapView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.DirectSender;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.SendLabels;
import com.talrerel.osmose.android.util.UrlUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.ViewUtils.AnimationType;
import com.talrerel.osmose.android.util.ViewUtils.AnimationBuilder;
import com.talrerel.osmose.android.util.views.TalrerelButton;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.persistence.SendType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.osmose.core.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class RecapFragment extends BaseFragment implements RecapView, ProjectListener {

	/**
	 * One holder is kept for the fragment's whole life and re-bound on each onCreateView; its
	 * attached flag is what updateContent, refreshPrice and setButtonsAvailable test before
	 * touching any widget.
	 */
	private final RecapViews views = new RecapViews();
	/**
	 * Set in onAttach and nulled in onDetach, so it is only usable between those calls;
	 * onBackPressed checks for null for that reason.
	 */
	private RecapController presenter;
	private RecapSender sender;
	/**
	 * Set in onCreateView to whether at least one action button was counted; updateContent uses it
	 * to fade the button dividers out when there is neither a back button nor any action button.
	 */
	private boolean hasRecapContent;

	/**
	 * Initialize the recap with a specific controller type.
	 */
	public static RecapFragment newInstance(ControllerType controllerType) {
		// Always opens in NORMAL mode; only the controller type varies between instances.
		final RecapFragment fragment = new RecapFragment();
		final Bundle args = new Bundle();
		putFragmentArguments(args, OpeningMode.NORMAL, controllerType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onAttach(final Context context) {
		// super.onAttach must run first, because controller, targetedController and openingMode
		// are read from the base fragment right after it.
		super.onAttach(context);
		ConfiguratorController.getPriceService().addListener(this);
		// The cast assumes the controller registered under targetedController is a
		// RecapController; the sender is always looked up under SENDER_IN_ACTIVITY, whatever the
		// recap type.
		presenter = (RecapController) controller.getController(targetedController);
		presenter.addListener(this);
		sender = (RecapSender) controller.getController(ControllerType.SENDER_IN_ACTIVITY);
		sender.open(openingMode);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after onAttach, so presenter is already set when the recap data is seeded.
		presenter.setRecapData(ConfiguratorController.getPriceService().getSceneController().currentChange);
	}

	@Override
	public final View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState
	) {
		final View inflatedView = inflater.inflate(R.layout.fragment_recap, container, false);

		// Project recaps keep the layout's own width. Other recaps fill the parent when the bottom
		// UI is enabled, or use the fixed recap width otherwise.
		if (!targetedController.equals(ControllerType.RECAP_PROJECT)) {
			final int width = getEnableConfiguratorBottomUi()
				? ViewGroup.LayoutParams.MATCH_PARENT
				: getResources().getDimensionPixelOffset(R.dimen.visualization_recap_width);
			inflatedView.getLayoutParams().width = width;
		}
		// Attach Views
		views.attach(inflatedView, savedInstanceState);
		final boolean inProject = targetedController.equals(ControllerType.RECAP_PROJECT);
		views.titleView.setVisibility(inProject ? View.GONE : View.VISIBLE);

		// Add buttons
		int numberButtons = 0;
		// numberButtons becomes the weight sum of the button row, so it must equal the number of
		// distinct button slots made visible. Each slot counts once even if two types are added to
		// it.
		switch (targetedController) {
			case RECAP_CART:
				numberButtons += 2;
				addButton(ButtonType.ADD_TO_CART);
				addButton(ButtonType.OPEN_CART);
				break;

			case RECAP_SEND:
				if (DirectSender.getSender(getContext()).isPresent()) {
					addButton(ButtonType.DIRECT_SEND_MAIN);
					++numberButtons;
				}
				if (DirectSender.getEnabledSender(getContext()).isPresent()) {
					addButton(ButtonType.DIRECT_SEND_SECONDARY);
					++numberButtons;
				}
				final DirectSender.SenderStyle senderStyle = DirectSender.getStyle(getContext());
				// OPEN_LINK and DIRECT_SEND_SECONDARY both use the second button, so when both are
				// added the later call replaces the text, click handler and slot of the earlier one.
				if (senderStyle.equals(DirectSender.SenderStyle.LINK)) {
					// The count only grows when no secondary button was counted before. Example:
					// main and secondary senders both present gives 2; LINK removes the secondary
					// entry without counting, and OPEN_LINK takes its slot, so the sum stays 2.
					// With only the main sender, remove returns null and the sum goes from 1 to 2.
					if (views.buttonsByType.remove(ButtonType.DIRECT_SEND_SECONDARY) == null) {
						++numberButtons;
					}
					addButton(ButtonType.OPEN_LINK);
				}
				break;

			case RECAP_PROJECT:
			case RECAP_ONLY:
				break;

			default:
				// Any controller type not listed above fails here, before any listener or content
				// is set up.
				throw new IllegalArgumentException("Unsuported controller : " + targetedController.name());
		}
		hasRecapContent = numberButtons > 0;
		views.cartButtonsLayout.setWeightSum(numberButtons);

		// The back-to-list button only asks the presenter to show the list; the presenter then
		// calls updateContent back to swap the child fragment.
		views.backToListButton.setOnClickListener(button -> presenter.showList());
		inflatedView.setBackgroundColor(ResourceUtils.getColorCompat(
			getContext(), getEnableConfiguratorBottomUi() ? R.color.background_darker : R.color.background_transparent)
		);
		// The back-to-toolbox control is shown only with the bottom UI and never inside a project
		// recap.
		final boolean displayBack = getEnableConfiguratorBottomUi() && !inProject;
		VisualizationActivity.configureBackToToolbox(inflatedView, views.belowButtonsDivider, displayBack);

		// Both are called directly because the view did not exist when earlier presenter or price
		// callbacks arrived.
		updateContent();
		refreshPrice();
		return inflatedView;
	}

	/**
	 * Each button type is drawn into one of two slots. OPEN_CART and DIRECT_SEND_MAIN use the
	 * first; ADD_TO_CART, OPEN_LINK and DIRECT_SEND_SECONDARY use the second. A later call for the
	 * same slot overwrites the text and click handler, but the map keeps both entries unless the
	 * caller removes one.
	 */
	private void addButton(final ButtonType buttonType) {
		final Button button;
		final String label;
		final View.OnClickListener clickListener;
		switch (buttonType) {
			case ADD_TO_CART:
				button = views.secondButton;
				label = getString(R.string.cart_add_button);
				clickListener = (v) -> ConfiguratorController.getPriceService().dispatch(ActionListener.Action.ADD_TO_CART);
				break;
			case OPEN_CART:
				button = views.firstButton;
				label = getString(R.string.cart_go_to_button);
				clickListener = (v) -> presenter.openCart();
				break;
			case OPEN_LINK:
				button = views.secondButton;
				label = getString(R.string.send_link_hardcoded);
				clickListener = (v) -> UrlUtils.INSTANCE.openUrl(getActivity(), getString(R.string.recap_direct_send_link_value));
				break;

			case DIRECT_SEND_MAIN:
				button = views.firstButton;
				// get() here relies on onCreateView having checked isPresent; Guava's Optional.get
				// throws when it is absent.
				final SendType directSendKey = DirectSender.getSender(getContext()).get();
				label = SendLabels.getLabel(getContext(), directSendKey, SendLabels.LabelType.SEND);
				clickListener = (v) -> ConfiguratorController.getPriceService()
					.dispatch(ActionListener.Action.DIRECT_SEND_BUTTON_MAIN);
				break;
			case DIRECT_SEND_SECONDARY:
				button = views.secondButton;
				final SendType secondarySendKey = DirectSender.getEnabledSender(getContext()).get();
				label = SendLabels.getLabel(getContext(), secondarySendKey, SendLabels.LabelType.SEND);
				clickListener = (v) -> ConfiguratorController.getPriceService()
					.dispatch(ActionListener.Action.DIRECT_SEND_BUTTON_SECONDARY);
				break;

			default:
				throw new IllegalArgumentException("Unsuported button : " + buttonType.name());
		}
		button.setVisibility(View.VISIBLE);
		button.setText(label);
		button.setOnClickListener(clickListener);
		views.buttonsByType.put(buttonType, button);
	}

	@Override
	public final void onDestroyView() {
		// Releasing the widget references lets the holder be attached again on the next
		// onCreateView.
		views.detach();
		super.onDestroyView();
	}

	@Override
	public final void onDetach() {
		// Mirrors the registrations in onAttach so neither the price service nor the presenter
		// keeps calling a detached fragment.
		ConfiguratorController.getPriceService().removeListener(this);
		presenter.removeListener(this);
		presenter = null;
		sender = null;
		super.onDetach();
	}

	@Override
	public final boolean onBackPressed() {
		// The back press is consumed only when the presenter's view mode shows a back button, and
		// then returns to the list; otherwise the base class decides.
		if (presenter != null && presenter.getViewMode().displayBackButton()) {
			presenter.showList();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public final void onDataChanged(final Scene3dView.Destination... destinations) {
		super.onDataChanged(destinations);
		// refreshPrice checks views.attached, since updatePrice reads the price views.
		refreshPrice();
	}

	@Override
	public final void updateContent() {
		if (views.attached) {
			// True when the container holds no child fragment yet, which makes the swap below fade
			// instead of slide.
			final boolean firstSetup = getChildFragmentManager()
				.findFragmentById(R.id.fragment_recap_container)
				== null;
			final RecapController.ViewMode display = presenter.getViewMode();
			updateButtonsEnabled();
			// Both dividers fade out and are marked goneWhenDone only when there is no back button
			// and no action button; otherwise they fade in.
			final AnimationType emptyAnimation = !display.displayBackButton() && !hasRecapContent
				? AnimationType.ALPHA_OUT
				: AnimationType.ALPHA_IN;
			final AnimationBuilder aboveDividerAnimation = AnimationBuilder.create(views.aboveButtonsDivider, emptyAnimation);
			aboveDividerAnimation.goneWhenDone = true;
			aboveDividerAnimation.start();
			final AnimationBuilder belowDividerAnimation = AnimationBuilder.create(views.belowButtonsDivider, emptyAnimation);
			belowDividerAnimation.goneWhenDone = true;
			belowDividerAnimation.start();
			// The back button and the action-button row are opposites: when the view mode shows a
			// back button the row fades out, and the other way round.
			AnimationBuilder.create(views.backToListButton, display.displayBackButton()
				? AnimationType.ALPHA_IN
				: AnimationType.ALPHA_OUT
			).start();
			AnimationBuilder.create(views.cartButtonsLayout, display.displayBackButton()
				? AnimationType.ALPHA_OUT
				: AnimationType.ALPHA_IN
			).start();

			if (display.hasContent()) {
				AnimationBuilder.create(views.emptyView, AnimationType.ALPHA_OUT).start();

				// The list slides in from the right and the details slide in from the left, so
				// moving between them reads as forward and back.
				if (display.displayList()) {
					final RecapConfigurationFragment listFragment = new RecapConfigurationFragment();
					final Bundle listArgs = new Bundle();
					RecapConfigurationFragment.putFragmentArguments(listArgs, OpeningMode.NORMAL, targetedController);
					listFragment.setArguments(listArgs);
					getChildFragmentManager()
						.beginTransaction()
						.setCustomAnimations(
							firstSetup ? android.R.anim.fade_in : R.anim.slide_in_right,
							firstSetup ? android.R.anim.fade_out : R.anim.slide_out_right
						)
						.replace(R.id.fragment_recap_container, listFragment)
						.commit();
				} else {
					// In details mode the presenter is expected to have a focused configuration;
					// get() throws if it has none.
					final Configuration selectedConfiguration =
						presenter.getFocusedConfiguration().get();
					final RecapFurnitureFragment furnitureFragment = new RecapFurnitureFragment();
					final Bundle furnitureArgs = new Bundle();
					RecapFurnitureFragment.putFragmentArguments(furnitureArgs, OpeningMode.NORMAL, targetedController);
					furnitureArgs.putSerializable("tool_recap_item_configuration_key", selectedConfiguration);
					furnitureFragment.setArguments(furnitureArgs);
					getChildFragmentManager()
						.beginTransaction()
						.setCustomAnimations(
							firstSetup ? android.R.anim.fade_in : R.anim.slide_in_left,
							firstSetup ? android.R.anim.fade_out : R.anim.slide_out_left
						)
						.replace(R.id.fragment_recap_container, furnitureFragment)
						.commit();
				}
			} else {
				// With no content, any child fragment is removed and the empty view fades in; with
				// none present only the empty view changes.
				final Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.fragment_recap_container);
				if (currentFragment != null) {
					getChildFragmentManager()
						.beginTransaction()
						.setCustomAnimations(
							firstSetup ? android.R.anim.fade_in : R.anim.slide_in_left,
							firstSetup ? android.R.anim.fade_out : R.anim.slide_out_left
						)
						.remove(currentFragment)
						.commit();
				}
				AnimationBuilder.create(views.emptyView, AnimationType.ALPHA_IN).start();
			}
		}
	}

	@Override
	public final void refreshPrice() {
		if (views.attached) {
			updatePrice();
		}
	}

	@Override
	public final void setButtonsAvailable(final boolean available) {
		// Only an available signal triggers a refresh, which re-reads isSendable from the
		// presenter rather than using the argument.
		if (views.attached && available) {
			updateButtonsEnabled();
		}
	}

	@Override
	public final RecapSender getSender() {
		return sender;
	}

	/** The configurator's send actions reach the recap here, with the project's screenshot when one was taken. */
	@Override
	public final void onFileAction(final Optional<File> file, final ActionListener.Action action) {
		presenter.startRecap(file, action);
	}

	/** The recap keeps the state it was opened with. */
	@Override
	public final void setProject(final com.talrerel.osmose.core.model.objects.runtime.Project project) {
	}

	/**
	 * Only the cart and direct-send buttons follow isSendable; OPEN_CART and OPEN_LINK stay
	 * enabled. Types never added for this recap have no map entry and are skipped.
	 */
	private void updateButtonsEnabled() {
		final boolean enabled = presenter.isSendable();
		for (final ButtonType button : Lists.newArrayList(
			ButtonType.ADD_TO_CART, ButtonType.DIRECT_SEND_MAIN, ButtonType.DIRECT_SEND_SECONDARY)) {
			final View buttonView = views.buttonsByType.get(button);
			if (buttonView != null) {
				buttonView.setEnabled(enabled);
			}
		}
	}

	private void updatePrice() {
		final RecapController.ViewMode display = presenter.getViewMode();

		// The price block appears only if at least one configuration in the selection has
		// furniture and allows its price to be shown, whether or not that entry is checked.
		boolean hasPrice = false;
		for (final Map.Entry<Configuration, Boolean> configuration : presenter.getSelection().entrySet()) {
			if (configuration.getKey().hasFurniture()) {
				if (configuration.getKey().displayPrice()) {
					hasPrice = true;
					break;
				}
			}
		}

		views.priceContainer.setVisibility(hasPrice ? View.VISIBLE : View.GONE);
		if (!hasPrice) {
			return;
		}

		// Defaults shown when nothing can be priced: a dash for the total and no ecotax text.
		String price = "-";
		String ecoTax = "";
		if (display.hasContent()) {
			if (display.displayList()) {
				if (presenter.hasSelection()) {
					final List<Configuration> selectedConfigurations = Lists.newArrayList();
					// Only entries whose map value is true are summed. An empty total or ecotax
					// string from the sum keeps the default instead.
					for (final Map.Entry<Configuration, Boolean> configuration : presenter.getSelection().entrySet()) {
						if (configuration.getValue()) {
							selectedConfigurations.add(configuration.getKey());
						}
					}

					final Pair<String, String> priceData = ConfigurationPrices.totalPriceAndEcotax(
						selectedConfigurations
					);
					price = priceData.first.isEmpty() ? price : priceData.first;
					ecoTax = priceData.second.isEmpty() ? ecoTax : priceData.second;
				}
			} else {
				// The details view prices the focused configuration alone, and only if that
				// configuration allows its price to be shown.
				final Configuration configuration = presenter.getFocusedConfiguration().get();
				if (configuration.displayPrice()) {
					price = configuration.prices().totalAsString();
					ecoTax = configuration.prices().totalEcotaxAsString();
				}
			}
		}

		ViewUtils.setTextFading(views.priceView, price);
		ViewUtils.setTextFading(views.ecotaxView, ecoTax);
		// Details reached from the list are labelled as an item total; every other mode uses the
		// plain total label.
		ViewUtils.setTextFading(views.priceLabelView, getString(
			display.equals(RecapController.ViewMode.DETAILS_FROM_LIST) ? R.string.item_total : R.string.total_colon)
		);
	}

	/**
	 * Keys of buttonsByType; the slot each one uses is fixed in addButton.
	 */
	private enum ButtonType {
		ADD_TO_CART, OPEN_CART, OPEN_LINK, DIRECT_SEND_MAIN, DIRECT_SEND_SECONDARY
	}

	/**
	 * Holds the recap widgets between attach and detach, and styles the two action buttons and
	 * dividers once per attach.
	 */
	private static final class RecapViews
		extends com.talrerel.osmose.android.util.views.ViewComponent {

		/**
		 * Filled by addButton and emptied in onDetach, so it only holds buttons of the current
		 * view.
		 */
		private final Map<ButtonType, Button> buttonsByType = Maps.newHashMap();
		private View emptyView;
		private View titleView;
		private View aboveButtonsDivider;
		private View belowButtonsDivider;
		private TextView priceView;
		private TextView priceLabelView;
		private TextView ecotaxView;
		private View priceContainer;
		private Button backToListButton;
		private LinearLayout cartButtonsLayout;
		private TalrerelButton firstButton;
		private TalrerelButton secondButton;

		@Override
		public final void onAttach(final View inflatedView, final Bundle savedInstanceState) {
			emptyView = inflatedView.findViewById(R.id.fragment_recap_empty);
			titleView = inflatedView.findViewById(R.id.fragment_recap_title);
			aboveButtonsDivider = inflatedView.findViewById(R.id.fragment_recap_bottom_above_buttons_divider);
			belowButtonsDivider = inflatedView.findViewById(R.id.fragment_recap_bottom_below_buttons_divider);
			priceView = inflatedView.findViewById(R.id.fragment_recap_price);
			priceLabelView = inflatedView.findViewById(R.id.fragment_recap_price_label);
			ecotaxView = inflatedView.findViewById(R.id.fragment_recap_ecotax);
			priceContainer = inflatedView.findViewById(R.id.fragment_recap_price_container);
			backToListButton = inflatedView.findViewById(R.id.fragment_recap_backtolist);
			cartButtonsLayout = inflatedView.findViewById(R.id.fragment_recap_buttons_cart);
			firstButton = inflatedView.findViewById(R.id.fragment_recap_first_button);
			secondButton = inflatedView.findViewById(R.id.fragment_recap_second_button);

			final Tintable.ButtonStyle buttonStyle;
			final int buttonTopColor;
			// A boolean resource chooses between two button styles, and the dividers take the top
			// colour that matches the chosen style so they line up with the buttons.
			if (context.getResources().getBoolean(R.bool.recap_buttons_with_color)) {
				buttonStyle = Tintable.ButtonStyle.THEMABLE_NEUTRAL;
				buttonTopColor = ResourceUtils.getColorCompat(context, R.color.button_themable_neutral_top_color);
			} else {
				buttonStyle = Tintable.ButtonStyle.OPAQUE_INVERSE;
				buttonTopColor = ResourceUtils.getColorCompat(context, R.color.button_opaque_inverse_top_color);
			}
			ViewUtils.applyStyle(firstButton, buttonStyle, Tintable.ButtonShape.DEFAULT);
			ViewUtils.applyStyle(secondButton, buttonStyle, Tintable.ButtonShape.DEFAULT);
			aboveButtonsDivider.setBackgroundColor(buttonTopColor);
			belowButtonsDivider.setBackgroundColor(buttonTopColor);
		}

		@Override
		public final void onDetach() {
			emptyView = null;
			titleView = null;
			aboveButtonsDivider = null;
			belowButtonsDivider = null;
			priceView = null;
			priceLabelView = null;
			ecotaxView = null;
			priceContainer = null;
			backToListButton = null;
			cartButtonsLayout = null;
			firstButton = null;
			secondButton = null;
			// Clearing the map means updateButtonsEnabled sees no stale buttons from a destroyed
			// view; the next onCreateView fills it again through addButton.
			buttonsByType.clear();
		}
	}
}
