/*
 * Tests the cart screen. Covers filling the cart through CartAdder, the configurator's recap or
 * the catalogue. Covers editing quantities and variants in the RecyclerView rows and emptying the
 * cart. Covers the send routes: mail, store-mode password, quote connector, store form and web
 * form. cartRows reads the stored rows from the cart storage, so assertions check persisted state
 * and not only the screen. openCartWithTable empties the cart, adds furniture 1000 and builds
 * CartActivity from the intent the drawer started. It keeps the built screen's controller in the
 * static cartScreen. viewsOf, shownRows, shownRow and scrollDown find rows as the user sees them:
 * by text laid out whole inside the list.
 */
package com.talrerel.osmose.android.activities.clone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.AppLauncher;
import com.talrerel.osmose.android.RunningAppTest;
import com.talrerel.osmose.android.Screens;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.recap.ButtonManager;
import com.talrerel.osmose.android.activities.recap.RecapAndProjectTest;
import com.talrerel.osmose.android.activities.recap.VisualizationTest;
import com.talrerel.osmose.android.activities.WebViewFormActivity;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.RecapSender;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.core.persistence.SendType;
import com.talrerel.osmose.core.projectstate.QuoteExporter;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.CartAdder;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.cart.CartTable;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The cart screen and sending the cart, reached from the home screen's drawer. */
public class CartScreenTest extends RunningAppTest {

  /**
   * Gets its result by wrapping the storage's row subscriber in a Flowable and collecting it with
   * toList. blockingGet waits until that source completes, so the call blocks the test thread
   * until every stored row is emitted.
   */
  public static List<ProjectRecapView> cartRows() {
    final CartTable cart = DataCaches.getCartStorage();
    // BUFFER keeps every row emitted even when the downstream list collector lags behind.
    return Flowable.create(cart.new CartItemsSubscriber<ProjectRecapView>(), BackpressureStrategy.BUFFER).toList().blockingGet();
  }

  /**
   * Holds the controller of the last built cart screen, so a test can drive its lifecycle (pause,
   * resume). Each build replaces it.
   */
  static ActivityController<CartActivity> cartScreen;

  /** Adds the table as its sheet does, then opens the cart from the drawer. */
  static CartActivity openCartWithTable() throws Exception {
    final BaseActivity home = (BaseActivity) AppLauncher.launch();
    // Empties the cart first, so the table added next is row 0. blockingAwait waits for the clear
    // to finish.
    DataCaches.getCartStorage().clearCart().blockingAwait();
    // Adds furniture 1000 with no variant given, then gives the addition two seconds to be stored.
    CartAdder.addToCart(new KeyedSubscriptions(), home, home, 1000L, Optional.absent());
    Screens.run(2000);
    // The drawer's cart item is handled as a click on home. Robolectric does not build the started
    // activity, so the next started intent is used to build it.
    home.onViewItemClicked(NavigationItem.forType(NavigationItem.NavigationType.CART));
    // setup takes the activity through create, start and resume, so its list is bound before it is
    // read.
    cartScreen = Robolectric.buildActivity(CartActivity.class, Screens.nextStarted()).setup();
    Screens.run(2000);
    return cartScreen.get();
  }

  @Test
  public void cartChangesQuantityThenRemovesTheItem() throws Exception {
    final CartActivity cart = openCartWithTable();
    final RecyclerView list = cart.findViewById(R.id.fragment_cart_recycler);
    final EditText quantity = list.findViewById(R.id.item_cart_quantity);
    quantity.setText("3");
    // Calls the focus listener directly with hasFocus false, as leaving the field would. This is
    // where the typed quantity is stored.
    quantity.getOnFocusChangeListener().onFocusChange(quantity, false);
    Screens.run(2000);
    assertEquals(3, cartRows().get(0).getQuantity());

    // Presses the remove button of the first row; the removal waits for the confirmation answered
    // below.
    list.findViewById(R.id.item_cart_button_remove).performClick();
    Screens.run(500);
    Screens.confirm();
    Screens.run(1700);
    assertEquals(0, cartRows().size());
    // With no rows left, the list's empty view is shown.
    assertEquals(View.VISIBLE, cart.findViewById(android.R.id.empty).getVisibility());
  }

  /** A quantity emptied, then left, comes back as 1, the least the field takes. */
  @Test
  public void emptiedQuantityBecomesOne() throws Exception {
    final CartActivity cart = openCartWithTable();
    final RecyclerView list = cart.findViewById(R.id.fragment_cart_recycler);
    final EditText quantity = list.findViewById(R.id.item_cart_quantity);
    quantity.setText("3");
    quantity.getOnFocusChangeListener().onFocusChange(quantity, false);
    Screens.run(2000);
    // An empty quantity is committed by the same focus loss; the screen then puts back 1 and
    // stores 1.
    quantity.setText("");
    quantity.getOnFocusChangeListener().onFocusChange(quantity, false);
    Screens.run(2000);
    assertEquals("1", quantity.getText().toString());
    assertEquals(1, cartRows().get(0).getQuantity());
  }

  @Test
  public void cartIsSentByMailThenEmptied() throws Exception {
    // The table goes to the cart from the configurator's recap, which takes the project's screenshot.
    final VisualizationActivity screen = RecapAndProjectTest.openTableIn3d();
    // Cleared after the 3D screen opens, so only the recap's addition is in the cart.
    DataCaches.getCartStorage().clearCart().blockingAwait();
    // Dispatching CART opens the recap, whose add button is tapped next.
    ConfiguratorController.getPriceService().dispatch(ActionListener.Action.CART);
    Screens.run(1000);
    Screens.tap(screen, screen.getString(R.string.cart_add_button));
    Screens.run(3000);
    // The recap started the cart screen; it is built from that intent and kept for the pause and
    // resume below.
    cartScreen = Robolectric.buildActivity(CartActivity.class, Screens.nextStarted()).setup();
    final CartActivity cart = cartScreen.get();
    Screens.run(2000);
    cart.findViewById(R.id.fragment_cart_button_send).performClick();
    Screens.run(500);
    // mailTo answers the e-mail dialog with this address and returns the mail intent. That intent
    // must carry one attachment stream.
    final Intent mail = Screens.mailTo("client@example.com");
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    assertArrayEquals(new String[] {"client@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    // Back from the mail app, the cart offers to empty itself.
    cartScreen.pause().resume();
    Screens.run(500);
    Screens.confirm();
    Screens.run(1700);
    assertEquals(0, cartRows().size());
  }

  /** Store mode: sending the cart asks the signed-in user's password before the customer's e-mail. */
  @Test
  public void storeModeAsksThePasswordBeforeSending() throws Exception {
    final CartActivity cart = openCartWithTable();
    // Store mode is switched on through the preference directly, only for the send below, and
    // switched off again before the final check.
    Preferences.setBoolean(cart, "STORE_MODE", true);
    cart.findViewById(R.id.fragment_cart_button_send).performClick();
    Screens.run(500);
    ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fragment_password_dialog_input)).setText("demo");
    // "demo" is the signed-in user's password here; once it is accepted, the customer's e-mail
    // dialog follows.
    Screens.confirm();
    Preferences.setBoolean(cart, "STORE_MODE", false);
    assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.fragment_email_dialog_input));
  }

  @Test
  public void quoteIsSentToTheQuoteConnector() throws Exception {
    final CartActivity cart = openCartWithTable();
    // The quote account of the signed-in user, as the settings store it.
    Preferences.setString(cart, "ECOLIX_LOGIN", "store1");
    Preferences.setString(cart, "ECOLIX_PASSWORD", "pw1");
    Preferences.setString(cart, "ECOLIX_STORE_CODE", "S01");
    ((RecapSender) cart.getController(ControllerType.SENDER_IN_ACTIVITY)).send(cartRows(), SendType.CONNECTOR, () -> { }, () -> { });
    // The connector send first shows a processing dialog whose positive button starts the request.
    Screens.run(500);
    final Dialog quote = ShadowDialog.getLatestDialog();
    quote.findViewById(R.id.dialog_processing_confirm_positive).performClick();
    Screens.run(3000);
    // The cart is emptied once the connector gave the quote its number; the quote opens next.
    assertEquals(0, cartRows().size());
    quote.findViewById(R.id.dialog_processing_result_button_confirm).performClick();
    Screens.run(500);
    // The quote opens as a VIEW intent once its result dialog is confirmed.
    assertEquals(Intent.ACTION_VIEW, Screens.nextStarted().getAction());
  }

  /**
   * Collects matches in depth-first pre-order, the parent before its children. The store form test
   * relies on this order to map its values to the fields.
   */
  static <T extends View> List<T> viewsOf(final View view, final Class<T> type) {
    final List<T> found = new java.util.ArrayList<>();
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        found.addAll(viewsOf(((android.view.ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }

  @Test
  public void storeFormSendsTheCartToTheChosenStore() throws Exception {
    final CartActivity cart = openCartWithTable();
    ((RecapSender) cart.getController(ControllerType.SENDER_IN_ACTIVITY)).send(cartRows(), SendType.STORE_FORM, () -> { }, () -> { });
    Screens.run(500);
    final Dialog form = ShadowDialog.getLatestDialog();
    final List<EditText> fields = viewsOf(form.getWindow().getDecorView(), EditText.class);
    // The six values fill the form's first six fields in layout order: street, postcode, city,
    // first name, last name, phone.
    final String[] values = {"1 rue Haute", "75001", "Paris", "Anne", "Martin", "0612345678"};
    for (int i = 0; i < values.length; i++) {
      fields.get(i).setText(values[i]);
    }
    // Picks the spinner's second entry, the store whose address the mail must be sent to.
    viewsOf(form.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
    Screens.confirm();
    Screens.run(1700);
    final Intent mail = Screens.nextStarted();
    assertArrayEquals(new String[] {"centre@magasin.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    // The body names the customer and the city typed in the form.
    final String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    assertTrue(body, body.contains("Anne Martin") && body.contains("75001 Paris"));
  }

  @Test
  public void webFormOpensWithTheTable() throws Exception {
    final CartActivity cart = openCartWithTable();
    ((RecapSender) cart.getController(ControllerType.SENDER_IN_ACTIVITY)).send(cartRows().subList(0, 1), SendType.WEBVIEW_FORM, () -> { }, () -> { });
    Screens.run(500);
    // The web form route starts WebViewFormActivity, with the table's parameters serialized under
    // "WebViewFormParamsKey".
    final Intent form = Screens.nextStarted();
    assertEquals(WebViewFormActivity.class.getName(), form.getComponent().getClassName());
    final QuoteExporter.WebFormParams params = (QuoteExporter.WebFormParams) form.getSerializableExtra("WebViewFormParamsKey");
    assertEquals("Table Oslo", params.furnitureName);
  }

  /** The texts that the list's laid-out rows show whole within the list's height: what the user sees of it. */
  static List<String> shownRows(final RecyclerView list) {
    final android.graphics.Rect visible = new android.graphics.Rect();
    // getLocalVisibleRect is false when a text is fully clipped. The height test keeps only texts
    // drawn whole: a 48-pixel text with 20 pixels cut off by the list's edge has a visible height
    // of 28, not 48, and is dropped.
    return viewsOf(list, TextView.class).stream()
        .filter(text -> text.isShown() && text.length() > 0 && text.getLocalVisibleRect(visible) && visible.height() == text.getHeight())
        .map(text -> text.getText().toString()).collect(Collectors.toList());
  }

  /** The user's finger drags the list up by half its height. */
  static void scrollDown(final RecyclerView list) throws InterruptedException {
    // Drags down the middle from three quarters to one quarter of the height. For a 1000-pixel
    // list, the drag runs from y 750 to y 250, so the content moves up by 500.
    VisualizationTest.drag(list, list.getWidth() / 2f, list.getHeight() * 0.75f, list.getWidth() / 2f, list.getHeight() * 0.25f);
  }

  /** The row that shows this text whole (none: fails). */
  static View shownRow(final RecyclerView list, final String text) {
    // The assertion ensures some laid-out row shows the text, so the unbounded loop below finds
    // it; the message lists what was shown.
    assertTrue(text + " not shown: " + shownRows(list), shownRows(list).contains(text));
    for (int i = 0; ; i++) {
      if (AppLauncher.visibleTexts(list.getChildAt(i)).contains(text)) {
        return list.getChildAt(i);
      }
    }
  }

  /**
   * As the user fills the cart: a project made in 3D (two tables, named in its menu) added from the recap, then
   * the chair from its sheet. The cart screen, as drawn on the phone, shows the chair and the project's heading, and
   * scrolled, the project's row with its price, quantity and reference (its markup rendered); a quantity typed there is
   * kept, also in the cart screen opened again, where the row tapped shows its shade; the toolbar's action empties the
   * cart once confirmed.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void projectAndItemShownQuantityKeptThenEmptied() throws Exception {
    final VisualizationActivity screen = RecapAndProjectTest.openTableIn3d();
    DataCaches.getCartStorage().clearCart().blockingAwait();
    RecapAndProjectTest.nameProject(screen, "Atelier Berg");
    VisualizationTest.addSecondTable(screen);
    VisualizationTest.pressButton(VisualizationTest.configurator(screen), ButtonManager.ButtonKey.CART);
    Screens.run(1000);
    Screens.tap(screen, screen.getString(R.string.cart_add_button));
    Screens.run(3000);
    // From the cart screen that the recap opened, the chair's sheet.
    final Activity catalog = Screens.openFromDrawer(Screens.startNext(), NavigationItem.NavigationType.CATALOG);
    Screens.run(1000);
    for (final String shown : List.of("Salle à manger", "Chaises", "Chaise Oslo", "Ajouter au panier")) {
      Screens.tap(catalog, shown);
    }
    Screens.run(2000);
    final Activity cart = Screens.openFromDrawer(catalog, NavigationItem.NavigationType.CART);
    Screens.run(2000);
    final RecyclerView list = cart.findViewById(R.id.fragment_cart_recycler);
    // The phone screen first shows the chair's row with its 89 EUR price and the project's
    // heading; the project's rows lie below.
    assertTrue(shownRows(list).toString(), shownRows(list).containsAll(List.of("Chaise Oslo", "89 EUR", "Atelier Berg")));
    scrollDown(list);
    // After the scroll, the project total is 2 × 299 EUR = 598 EUR, and the quantity field shows
    // 2.
    assertTrue(shownRows(list).toString(),
        shownRows(list).containsAll(List.of("Atelier Berg", " - 2 produits", "598 EUR", "Table Oslo (Chêne)", "299 EUR", "2")));
    // The model's texts (the reference, in bold) show as text, their markup not shown.
    assertTrue(shownRows(list).toString(), shownRows(list).contains("Référence T-OSLO")
        && shownRows(list).stream().noneMatch(text -> text.contains("<b>") || text.contains("<br/>")));

    // The quantity typed in the project's row, ended with the keyboard's "done".
    final EditText quantity = shownRow(list, "Table Oslo (Chêne)").findViewById(R.id.item_cart_quantity);
    quantity.requestFocus();
    quantity.setText("3");
    // The keyboard's done action stores the typed quantity, as focus loss does elsewhere.
    quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
    Screens.run(2000);
    // Three tables give 3 × 299 EUR = 897 EUR and the heading " - 3 produits".
    assertTrue(shownRows(list).toString(), shownRows(list).containsAll(List.of(" - 3 produits", "897 EUR", "3")));
    // Back on the catalogue, the cart opened again.
    final Activity cartAgain = Screens.openFromDrawer(catalog, NavigationItem.NavigationType.CART);
    Screens.run(2000);
    final RecyclerView listAgain = cartAgain.findViewById(R.id.fragment_cart_recycler);
    scrollDown(listAgain);
    assertEquals("3", ((EditText) shownRow(listAgain, "Table Oslo (Chêne)").findViewById(R.id.item_cart_quantity)).getText().toString());
    assertTrue(shownRows(listAgain).contains(" - 3 produits"));
    // The table's row, tapped, opens on its shade: its reference and the part it is on, on two lines.
    shownRow(listAgain, "Table Oslo (Chêne)").performClick();
    // The tap expands the row's details; the list is then scrolled again because the new lines
    // appear below it.
    Screens.run(1000);
    scrollDown(listAgain);
    // The reference and the part are one text joined by a line break, matched as one string.
    assertTrue(shownRows(listAgain).toString(), shownRows(listAgain).containsAll(List.of("• Chêne", "Réf. OAK\nsur : Plateau")));

    ((Toolbar) cartAgain.findViewById(R.id.activity_base_toolbar)).getMenu().performIdentifierAction(R.id.menu_empty_cart, 0);
    // The toolbar's empty-cart action asks for the confirmation answered next.
    Screens.run(500);
    Screens.confirm();
    Screens.run(1700);
    assertEquals(0, cartRows().size());
    // The old list no longer shows any text, and its empty view is visible.
    assertTrue(shownRows(listAgain).isEmpty());
    assertEquals(View.VISIBLE, cartAgain.findViewById(android.R.id.empty).getVisibility());
  }

  /** An item's variant picker moves it to the other variant, priced by its own option. */
  @Test
  public void variantPickerChangesTheItemsVariantAndPrice() throws Exception {
    final CartActivity cart = openCartWithTable();
    // The catalogue lists the variants by name, descending: the walnut one comes first.
    ((Spinner) cart.findViewById(R.id.item_cart_furniture_variant_spinner)).setSelection(0);
    Screens.run(2000);
    assertEquals("Noyer", cartRows().get(0).getConfiguration().furniture().currentVariant().get().name());
    // As the only item with quantity 1, the walnut price of 349 EUR is also the total.
    assertTrue(AppLauncher.visibleTexts(cart.getWindow().getDecorView())
        .containsAll(List.of("Table Oslo (Noyer)", "349 EUR", "Total : 349 EUR")));
  }
}
