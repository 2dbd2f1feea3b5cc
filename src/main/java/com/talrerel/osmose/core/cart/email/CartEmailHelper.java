/*
 * Saves cart recaps and builds the HTML recap e-mail for them. sendRecapWithInfo loads one
 * configuration, wraps it in a new Project and passes it to sendProjectsRecap. sendProjectsRecap
 * groups the views with groupByProject and saves them in the background through CartSaveAction.
 * buildRecap groups the views again and walks each view's items to write the HTML body, the total
 * and the user contact block, then picks the subject. Grouping changes the quantities of the views
 * passed in, so every grouping pass over the same view objects raises those quantities again.
 */
package com.talrerel.osmose.core.cart.email;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.lifecycle.BaseManagedComponent;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ProjectLoadHelper;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.configuration.DateFormats;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.cart.CartTable;
import com.talrerel.osmose.core.cart.CartTable.CartItemSaveAction;
import com.talrerel.osmose.core.cart.CartTable.CartSaveAction;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.cart.SenderFormField;
import com.talrerel.osmose.core.model.enums.furniture.ParametricType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Stores cart items and builds the recapitulative e-mail of a cart.
 */
public final class CartEmailHelper extends BaseManagedComponent implements ProjectRecapService {

  @Override
  public final void sendRecapWithInfo(final KeyedSubscriptions doNothing, final long id, final Optional<ParametricInformation> optional, final Action onSuccess) {
    // Every load or save failure from this entry point goes to the configured report handler as a
    // displayed error report.
    final Consumer<Throwable> onError = error -> ConfiguratorController.getOptions().onReport(ErrorReport.displayed(error).report);
    // The configuration is loaded under the doNothing subscriptions, and the callback runs only
    // once the load has succeeded.
    ProjectLoadHelper.loadConfiguration(id, optional, doNothing, configuration -> {
      // A new Project holds the loaded configuration, so the recap always contains exactly one
      // view, with no existing project and not flagged as a cart.
      final Project project = new Project();
      sendProjectsRecap(doNothing, onSuccess, onError, Lists.newArrayList(ProjectRecapView.classicUsage(project.getConfiguration(project.addConfiguration(configuration), false).get(), project)), Optional.absent(), false);
    }, onError);
  }

  /**
   * Stores recapitulative data of all items in the cart.
   *
   * Items are first grouped by project, similar configurations being merged.
   *
   * @param unsafe  {@link ProjectRecapView} list.
   * @param onSuccess Called on successful completion.
   */
  @Override
  public final void sendProjectsRecap(final KeyedSubscriptions doNothing, final Action onSuccess, final Consumer<Throwable> onError, final List<ProjectRecapView> unsafe, final Optional<Project> existingProject, final boolean isCart) {
    // The save action writes to the shared cart storage taken from DataCaches.
    final CartTable cart = DataCaches.Companion.getCartStorage();
    // Grouping happens before the save, so the action gets merged views whose quantities are
    // already raised.
    final List<RecapViewsByProject> grouped = groupByProject( unsafe );
    // Both save methods use the same "CartHelperSubscription" key in doNothing, so they share one
    // subscription slot. The save runs on the computation scheduler, and onSuccess or onError are
    // delivered on the scheduler from the options.
    doNothing.replaceSubscription("CartHelperSubscription", Completable.fromAction(new CartSaveAction(cart, grouped, existingProject, isCart)).subscribeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).observeOn(ConfiguratorController.getOptions().getDisposable()).subscribe(onSuccess, onError));
  }

  /**
   * Groups views by project.
   *
   * A view similar to one already present in its project raises that one's quantity instead of being added.
   */
  @Override
  public final List<RecapViewsByProject> groupByProject(final Collection<ProjectRecapView> unsafe) {
    // Views are keyed by their Project, so two views go in the same group only when their projects
    // are equal by equals and hashCode.
    final Map<Project, List<ProjectRecapView>> shadowed = Maps.newHashMap();
    for(final ProjectRecapView view : unsafe) {
      if(shadowed.containsKey(view.project())) {
        final List<ProjectRecapView> views = shadowed.get(view.project());
        boolean isNew = true;
        // The inner loop does not stop at the first match, so every view in the group that is
        // similar to the incoming one gets its quantity raised by one.
        for(final ProjectRecapView existing : views) {
          if(existing.getConfiguration().isSimilarTo(view.getConfiguration())) {
            // Example: A1, then A2 similar to A1, then B1 gives groups A:[A1] and B:[B1], with
            // A1's quantity raised by one and A2 dropped.
            existing.setQuantity(existing.getQuantity() + 1);
            isNew = false;
          }
        }
        if(isNew) {
          views.add(view);
        }
        continue;
      }
      // The first view of a project starts that project's list, so its quantity stays unchanged.
      shadowed.put(view.project(), Lists.newArrayList(view));
    }
    final List<RecapViewsByProject> stable = Lists.newArrayList();
    // The result follows HashMap iteration order, so the order of projects is not the order of the
    // input.
    for(final Map.Entry<Project, List<ProjectRecapView>> all : shadowed.entrySet()) {
      stable.add(new RecapViewsByProject(all.getKey(), all.getValue()));
    }
    return stable;
  }

  /**
   *  Add an item to the cart.
   *
   * @param onSuccess Called on successful completion.
   */
  @Override
  public final void sendProjectRecap(final KeyedSubscriptions doNothing, final Action onSuccess, final Consumer<Throwable> onError, final ProjectRecapView item) {
    final CartTable cart = DataCaches.Companion.getCartStorage();
    doNothing.replaceSubscription("CartHelperSubscription", Completable.fromAction(new CartItemSaveAction(cart, item)).subscribeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).observeOn(ConfiguratorController.getOptions().getDisposable()).subscribe(onSuccess, onError));
  }

  /**
   * Builds the subject, the HTML body and the attached photos of the recapitulative e-mail.
   */
  @Override
  public final ExportResult buildRecap(final Collection<ProjectRecapView> unsafe, final RecapOptions options) {
    final List<String> subjectMembers = Lists.newArrayList();
    // The builder starts with room for 3000 characters because the body grows over many appends.
    final StringBuilder body = new StringBuilder(3000);
    final Collection<File> photos = Lists.newArrayList();
    // first records whether anything has been written before the configuration list, so that a
    // separator gap is added before the list only when text precedes it.
    boolean first = false;
    if(options.sendCopy) {
      body.append(localize(Strings.CART_EMAIL_INTRODUCTION));
      body.append("<br/>");
      boolean hasOptimum = false;
      // The loop stops at the first configuration whose parametric type is OPTIMUM_OPTISSIME, so
      // the second introduction paragraph is added at most once.
      for(final ProjectRecapView item : unsafe) {
        Configuration configuration = item.getConfiguration();
        if(configuration.hasParametricInformation() && configuration.parametricInformation().type.equals(ParametricType.OPTIMUM_OPTISSIME)) {
          hasOptimum = true;
          break;
        }
      }
      if(hasOptimum) {
        body.append(localize(Strings.CART_EMAIL_INTRODUCTION_BIS));
        body.append("<br/>");
      }
      first = true;
    }

    // With this position the contact block comes right after the introduction, with an extra break
    // when the introduction was written.
    if(options.userInfoPosition.equals(ProjectRecapService.UserInfoPosition.USER_INFO_AFTER_INTRO)) {
      if(first) {
        body.append("<br/>");
      }
      appendUserInfo(body, options);
      body.append("<br/>");
      first = true;
    }

    if(first) {
      body.append("<br/><br/>");
    }

    // index numbers the furniture headings across all projects. It counts only FURNITURE items, so
    // the first heading is "1.".
    int index = 1;
    boolean hasPrices = false;
    BigDecimal subTotal;
    BigDecimal totalEcoTax;

    // Collects each view written to the body, so the totals are later summed once per distinct
    // view.
    final Set<ProjectRecapView> stable = Sets.newHashSet();

    // This is a second grouping pass, so views already grouped by a save get their quantities
    // raised again here.
    for(final RecapViewsByProject item : groupByProject(unsafe)) {
      // Only photos that already exist as cached files are attached. A project without one adds no
      // attachment.
      final com.google.common.base.Optional<File> media = CacheFiles.existingFileOf(item.project().photo());
      if(media.isPresent()) {
        photos.add(media.get());
      }
      for(final ProjectRecapView configuration : item.items()) {
        stable.add(configuration);
        // A single configuration that displays its price is enough to turn on the price total
        // section.
        hasPrices = hasPrices || configuration.getConfiguration().displayPrice(false);
        final List<_ConfigurationViewItem> attributes = configuration.getItems();

        for(final _ConfigurationViewItem attribute : attributes) {
          // Item types with no case here add nothing to the body.
          switch(attribute.getType()) {

            case FURNITURE: {
              final ConfigurationViewFurniture sku = (ConfigurationViewFurniture) attribute;

              /*
               * First header
                */

              body.append("<h2>");
              body.append(Model.instance().text(Strings.CART_EMAIL_CONFIG_HEADER));
              body.append(" ");
              body.append(index++);
              body.append(". ");
              final String skuName = sku.name();
              // Furniture names are collected in body order for the PRODUCT_NAMES subject.
              subjectMembers.add(skuName);
              body.append(skuName);

              body.append("</h2>");

              // The quantity line is written only for a positive quantity.
              if(configuration.getQuantity() > 0) {
                body.append(Model.instance().text(Strings.CART_EMAIL_QUANTITY));
                body.append(" ");
                body.append(configuration.getQuantity());
                body.append("<br/>");
              }

              if(sku.hasReference()) {
                body.append(sku.reference(_ConfigurationViewItem.Usage.EMAIL));
              }
              if(sku.hasConfigurationPrice()) {
                body.append(sku.configurationPrice(_ConfigurationViewItem.Usage.EMAIL));
              }
              if(sku.hasDescription()) {
                body.append(sku.description(_ConfigurationViewItem.Usage.EMAIL));
              }
              if(sku.hasShortDescription()) {
                body.append(sku.shortDescription(_ConfigurationViewItem.Usage.EMAIL));
              }
              break;
            }

            /*
             * Append shade header.
             */

            case SHADE_HEADER: {
              final ConfigurationViewShadeHeader item2 = (ConfigurationViewShadeHeader) attribute;
              body.append(item2.title(_ConfigurationViewItem.Usage.EMAIL));
              final String price = item2.totalPrice(_ConfigurationViewItem.Usage.EMAIL);
              // An empty total price adds nothing after the shade title.
              if(!price.isEmpty()) {
                body.append(price);
              }
              break;
            }

            /*
             * Appends a bullet line describing a single part
             */

            case ACCESSORY:
            case SHADE: {
              final ConfigurationViewPart sku = (ConfigurationViewPart) attribute;
              // The grouping style from the options decides how each part's bullet line is built.
              // An unsupported style throws.
              final PartGrouping partGrouping = options.grouping;

              // The bullet line is written only when the part is non-null.
              if(sku != null) {
                final StringBuilder tv = new StringBuilder(50);
                switch(partGrouping) {

                  /*
                   * Name, price and quantity, reference, unit details and description
                   */

                  case CLASSIC: {
                    // The parentheses come out as Name(price&nbsp;qty), Name(price), Name(qty), or
                    // just Name when there is neither price nor quantity.
                    boolean noPrice = false;

                    tv.append(sku.name(_ConfigurationViewItem.Usage.EMAIL));
                    if(sku.displayPartPrice()) {
                      tv.append("(");
                      tv.append(sku.price(_ConfigurationViewItem.Usage.EMAIL));
                    } else {
                      noPrice = true;
                    }

                    if(sku.hasQuantity()) {
                      if(noPrice) {
                        tv.append("(");
                        // Resetting the flag after opening the parenthesis makes the closing check
                        // below append the ")".
                        noPrice = false;
                      } else {
                        tv.append("&nbsp;");
                      }
                      tv.append(sku.quantity(_ConfigurationViewItem.Usage.EMAIL));
                    }
                    if(!noPrice) {
                      tv.append(")");
                    }

                    if(sku.hasReference()) {
                      tv.append(sku.reference(_ConfigurationViewItem.Usage.EMAIL));
                    }

                    if(sku.hasUnitDetails()) {
                      tv.append(sku.unitDetails(_ConfigurationViewItem.Usage.EMAIL));
                    }

                    if(sku.hasDescription()) {
                      tv.append(sku.description(_ConfigurationViewItem.Usage.EMAIL));
                    }

                    break;
                  }

                  /*
                   * Emit the part's family name, if any, followed by the part name
                   */

                  case PART_FAMILY: {
                    // A family that is null or empty is skipped. Otherwise it is trimmed, so "
                    // Rails " followed by the name "Bracket" gives "Rails / Bracket".
                    final String rootEntry = sku.family();
                    if(rootEntry != null && !rootEntry.isEmpty()) {
                      tv.append(rootEntry.trim());
                      tv.append(" / ");
                    }
                    tv.append(sku.name(_ConfigurationViewItem.Usage.EMAIL));
                    break;
                  }
                  default:
                    throw new IllegalArgumentException("Unsupported part generation style : " + partGrouping);
                }
                // The bullet symbol comes from the localized texts, followed by a non-breaking
                // space and the built line.
                body.append(Model.instance().text(Strings.BULLET_SYMBOL));
                body.append("&nbsp;");
                body.append(tv.toString());
                body.append("<br/><br/>");
              }
              break;
            }

            case ACCESSORY_HEADER: {
              final ConfigurationViewAccessoryHeader item2 = (ConfigurationViewAccessoryHeader) attribute;
              body.append(item2.title(_ConfigurationViewItem.Usage.EMAIL));
              break;
            }
          }
        }
        // A dashed rule closes every configuration view, even one that produced no items.
        body.append("<br/>--------------------------------<br/><br/>");
      }
    }
    // Both totals start at zero here. They are summed only when some configuration displays
    // prices.
    subTotal = totalEcoTax = BigDecimal.ZERO;

    if(hasPrices) {
      // Totals are taken from each distinct view's own totalPrice and totalEcotax, not from the
      // lines written above.
      for(final ProjectRecapView configuration : stable) {
        subTotal = subTotal.add(configuration.totalPrice());
        totalEcoTax = totalEcoTax.add(configuration.totalEcotax());
      }

      // The catalog supplies the currency used to format both amounts.
      final Catalog priceValue = DataLayer.catalogs().findCatalog(false);

      // BigDecimal.equals also compares scale, so this check skips the total only for a sum equal
      // to ZERO at scale 0.
      if(!subTotal.equals(BigDecimal.ZERO)) {
        body.append("<b>");
        body.append(Model.instance().text(Strings.CART_EMAIL_PRICE_TOTAL));
        body.append(" ");
        body.append(Model.instance().priceAsStringWithMoneySymbol(priceValue, subTotal));
        // The eco-tax amount follows the subtotal on the same bold line, only when it is not zero.
        if(!totalEcoTax.equals(BigDecimal.ZERO)) {
          body.append(" ");
          body.append(Model.instance().ecotaxAsStringWithMoneySymbol(priceValue, totalEcoTax));
        }
        body.append("</b>");
        body.append("<br/><small><i>");
        body.append(Model.instance().text(Strings.CART_EMAIL_PRICE_INDICATIVE));
        body.append("</i></small>");
      }

    }

    // The three USER_INFO positions are compared separately, so the contact block is written at
    // most once for a given position.
    if(options.userInfoPosition.equals(ProjectRecapService.UserInfoPosition.USER_INFO_BEFORE_COURTESY)) {
      body.append("<br/><br/>");
      appendUserInfo(body, options);
      body.append("<br/><br/>");
    }

    // The courtesy closing is added only when a copy goes to the sender.
    if(options.sendToSelf) {
      body.append("<br/><br/>");
      body.append(localize(Strings.CART_EMAIL_COURTESY));
    }

    if(options.userInfoPosition.equals(ProjectRecapService.UserInfoPosition.USER_INFO_AFTER_COURTESY)) {
      body.append("<br/><br/>");
      appendUserInfo(body, options);
      body.append("<br/><br/>");
    }

    /*
     * Build subject
     */

    final String subject;

    // CLASSIC uses the fixed localized subject. PRODUCT_NAMES joins the furniture names, so "Desk"
    // and "Chair" give "Desk, Chair", and having no furniture gives an empty subject.
    switch(options.productNameMode) {
      case CLASSIC:
        subject = Model.instance().text(Strings.CART_EMAIL_SUBJECT);
        break;
      case PRODUCT_NAMES: {
        subject = Joiner.on(", ").join(subjectMembers);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported subject style " + options.productNameMode);
    }

    // The result carries the subject, the finished HTML and the attached project photos.
    return new ExportResult(subject, body.toString(), photos);
  }

  /*
   * Appends/Formats user contact information from the sender form result.
   */

  private static void appendUserInfo(final StringBuilder body, final RecapOptions options) {
    // Without a sender form result nothing is appended, not even the contact template.
    if(options.result.isPresent()) {
      final SenderFormResult user = options.result.get();

      // The contact template carries [PHONE], [NAME] and [ADDRESS] placeholders. A placeholder
      // whose fields are all absent stays in the text as written.
      String userInfos = localize(Strings.CART_EMAIL_CONTACT);
      final com.google.common.base.Optional<String> phone = user.valueOf(SenderFormField.PHONE);
      if(phone.isPresent()) {
        // User values are HTML-escaped and then quoted, so "$" or "\" in them are taken literally
        // by replaceAll and not as group references.
        userInfos = userInfos.replaceAll("\\[PHONE\\]", Matcher.quoteReplacement(escapeHtml(phone.get())));
      }

      /*
       * First name & last name
       */

      final StringBuilder nameString = new StringBuilder(16);

      final com.google.common.base.Optional<String> firstName = user.valueOf(SenderFormField.FIRST_NAME);
      if(firstName.isPresent()) {
        nameString.append(escapeHtml(firstName.get()));
      }

      final com.google.common.base.Optional<String> lastName = user.valueOf(SenderFormField.LAST_NAME);
      if(lastName.isPresent()) {
        // The space is added only when a first name exists, so "Ann" and "Lee" give "Ann Lee", and
        // a lone last name has no leading space.
        if(nameString.length() > 0) {
          nameString.append(" ");
        }
        nameString.append(escapeHtml(lastName.get()));
      }

      if(nameString.length() > 0) {
        userInfos = userInfos.replaceAll("\\[NAME\\]", Matcher.quoteReplacement(nameString.toString()));
      }

      /*
       * Address, if any.
       */

      final StringBuilder address = new StringBuilder(16);

      final com.google.common.base.Optional<String> street = user.valueOf(SenderFormField.STREET);
      if(street.isPresent()) {
        address.append(escapeHtml(street.get()));
        // The street ends with a line break, so street "1 Main St", zip "75001" and city "Paris"
        // give "1 Main St<br/>75001 Paris".
        address.append("<br/>");
      }

      final com.google.common.base.Optional<String> zipcode = user.valueOf(SenderFormField.ZIPCODE);
      if(zipcode.isPresent()) {
        address.append(escapeHtml(zipcode.get()));
      }

      final com.google.common.base.Optional<String> city = user.valueOf(SenderFormField.CITY);
      if(city.isPresent()) {
        // The city is separated by a space whenever anything precedes it, which includes the
        // street's trailing line break when no zip code is given.
        if(address.length() > 0) {
          address.append(" ");
        }
        address.append(escapeHtml(city.get()));
      }

      if(address.length() > 0) {
        userInfos = userInfos.replaceAll("\\[ADDRESS\\]", Matcher.quoteReplacement(address.toString()));
      }

      body.append(userInfos);
    }
  }

  /*
   * Encodes plain text for inclusion in the HTML body.
   */

  private static String escapeHtml(final String text) {
    // The extra 16 characters leave room for a few entity expansions before the builder has to
    // grow.
    final StringBuilder out = new StringBuilder(text.length() + 16);
    for(int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      // Example: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. Characters other than these five are
      // copied unchanged.
      switch(c) {
        case '&':
          out.append("&amp;");
          break;
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '"':
          out.append("&quot;");
          break;
        case '\'':
          out.append("&#39;");
          break;
        default:
          out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Returns the text of a {@link Strings} key, with [DATE] replaced by the current date.
   */
  private static String localize(final Strings resourceKey) {
    final String parsed = Model.instance().text(resourceKey);
    // Every [DATE] in the localized text is replaced by today's short date, and text without it is
    // returned as is.
    if(parsed.contains("[DATE]")) {
      return parsed.replaceAll("\\[DATE\\]", DateFormats.formatShortDate(new Date()));
    } else {
      return parsed;
    }
  }
}
