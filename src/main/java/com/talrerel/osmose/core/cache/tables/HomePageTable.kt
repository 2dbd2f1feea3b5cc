/*
 * Caches home pages and their shortcuts in two tables and reads them back as HomePage objects. On
 * write, HomePageMapper turns each server record into two TableInserts, one for the page row and
 * one for all of its shortcut rows. On read, HomePageSource emits what queryHomePages returns.
 * queryHomePages loads every page and calls loadShortcuts for each one, and loadShortcuts reads up
 * to three shortcut rows. readShortcut builds each shortcut and works out its type from a marker
 * inside the subtitle. Pages and shortcuts are attached to DataLayer.documents() as they are
 * built.
 */
package com.talrerel.osmose.core.cache.tables

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Function
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.HomePage
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut.ShortcutType
import com.talrerel.osmose.core.util.PhotoStyle
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

class HomePageTable(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {
  override val directory: String get() = "homepages"

  override fun createTable() {
    cacheManager.database.execute(
      (
        "CREATE TABLE " + "homepages"
          + " (_id INTEGER PRIMARY KEY"
          + ",position INTEGER"
          + ",name VARCHAR "
          + ")"
        )
    )
    cacheManager.database.execute(
      (
        "CREATE TABLE " + "homepage_shortcuts"
          + " (_id INTEGER PRIMARY KEY"
          + ",title VARCHAR"
          + ",subtitle VARCHAR"
          + ",photo_scale_policy VARCHAR"
          + ",homepage_id INTEGER"
          + ",category_id INTEGER "
          + ")"
        )
    )
    // This index on homepage_id serves the per-page filter in loadShortcuts, which runs once for
    // every page.
    cacheManager.database.execute(
      (
        "CREATE INDEX " + "homepage_shortcuts" + "_homepage_id_idx"
          + " ON " + "homepage_shortcuts" + "(homepage_id ASC)"
        )
    )
    cacheManager.database.execute(
      (
        "CREATE INDEX " + "homepage_shortcuts" + "_category_id_idx"
          + " ON " + "homepage_shortcuts" + "(category_id ASC)"
        )
    )
  }

  override fun recreateTable(recreate: Boolean) {
    // Both tables are dropped because createTable creates both.
    TableUtils.dropTable(cacheManager.database, "homepages", recreate)
    TableUtils.dropTable(cacheManager.database, "homepage_shortcuts", recreate)
  }

  override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
    // flatMap is used because each home page record expands into two inserts, one for the page and
    // one for its shortcuts.
    return content.flatMap<TableInsert>(HomePageMapper)
  }

  override val headers: List<Pair<String, String>>
    get() {
      val headers = Lists.newArrayList<Pair<String, String>>()
      // The pair names the child table together with the column that links its rows to a page.
      headers.add(Pair("homepage_shortcuts", "homepage_id"))
      return headers
    }

  /**
   * Every page is queried and loaded before the first emission. Cancellation is checked before
   * each onNext, and onComplete is skipped if the subscriber has cancelled. An exception from the
   * query or the loading reaches the subscriber through onError.
   */
  class HomePageSource(private val ht: HomePageTable) : FlowableOnSubscribe<HomePage> {
    @Throws(Exception::class)
    override fun subscribe(subscriber: FlowableEmitter<HomePage>) {
      try {
        for (hp in ht.queryHomePages()) {
          if (subscriber.isCancelled) {
            break
          }
          subscriber.onNext(hp)
        }

        if (!subscriber.isCancelled) {
          subscriber.onComplete()
        }
      } catch (ex: Exception) {
        subscriber.onError(ex)
      }
    }
  }

  @Throws(Exception::class)
  private fun queryHomePages(): List<HomePage> {
    val list: ArrayList<HomePage> = Lists.newArrayList<HomePage>()
    // The LONG, LONG and STRING types match _id, position and name in creation order, and the loop
    // reads them by index 0, 1 and 2.
    val cursor = cacheManager.database.query(
      QueryBuilder.create(40)
        .selectColumns("homepages", false)
        .from("homepages")
        .toString(),
      ColumnType.LONG,
      ColumnType.LONG,
      ColumnType.STRING,
    )
    try {
      while (cursor.moveToNext()) {
        val page = HomePage(
          cursor.getLong(0), cursor.getLong(1),
          cursor.getString(2),
        )
        // loadShortcuts runs a separate shortcut query for this page while the page cursor is
        // still open.
        loadShortcuts(page)
        list.add(page)
      }
    } finally {
      // The finally block closes the cursor even when loadShortcuts throws.
      cursor.close()
    }
    return list
  }

  /**
   * Fills the shared data object from the current row, reading columns 0 to 5 in the order the
   * shortcut table was created, and then sets the shortcut type from a marker in the subtitle.
   */
  private fun readShortcut(cursor: TypedCursor, data: HomePageShortcut.HomepageShortcutTempData): HomePageShortcut {
    data.id = cursor.getLong(0)
    data.title = cursor.getString(1)
    data.subtitle = cursor.getString(2)
    val photoScalePolicy = cursor.getString(3)
    // An empty photo_scale_policy falls back to FIT_CENTER, and any other value is parsed with
    // fromValue.
    data.photoStyle = if (photoScalePolicy.isEmpty())
      PhotoStyle.FIT_CENTER
    else
      PhotoStyle.fromValue(photoScalePolicy)
    // Columns 4 and 5 are read as int and long, matching the types given to the query in
    // loadShortcuts.
    data.homepageId = cursor.getInt(4)
    data.categoryId = cursor.getLong(5)
    // The markers are checked in this order and only the first match counts; the matched marker is
    // removed from the subtitle.
    if (data.subtitle.contains("[a4]")) {
      data.subtitle = data.subtitle.replace("[a4]", "")
      data.shortcutType = ShortcutType.WHITEPAGE
    } else if (data.subtitle.contains("[ar]")) {
      data.subtitle = data.subtitle.replace("[ar]", "")
      data.shortcutType = ShortcutType.AR
    } else if (data.subtitle.contains("[ext_category]")) {
      data.subtitle = data.subtitle.replace("[ext_category]", "")
      // Whatever text is left becomes itemRef, and the subtitle is then cleared. For example,
      // "[ext_category]abc" gives itemRef "abc" and an empty subtitle.
      data.itemRef = data.subtitle
      data.shortcutType = ShortcutType.EXTERNAL_CATEGORY
      data.subtitle = ""
    } else if (data.subtitle.contains("[furniture]")) {
      data.subtitle = data.subtitle.replace("[furniture]", "")
      try {
        // Here categoryId is replaced by the number left in the subtitle: "[furniture]42" gives
        // categoryId 42 and type FURNITURE. "[furniture]x" fails to parse, so the type becomes
        // CATEGORY and categoryId keeps the value from column 5.
        data.categoryId = data.subtitle.toLong()
        data.shortcutType = ShortcutType.FURNITURE
      } catch (e: NumberFormatException) {
        data.shortcutType = ShortcutType.CATEGORY
      }
      data.subtitle = ""
    } else if (data.subtitle.contains("[nextpage]")) {
      data.subtitle = data.subtitle.replace("[nextpage]", "")
      data.shortcutType = ShortcutType.NEXT_PAGE
    } else if (data.subtitle.contains("[qr_codes]")) {
      data.subtitle = data.subtitle.replace("[qr_codes]", "")
      data.shortcutType = ShortcutType.QR_CODES
    } else {
      // A subtitle with no marker keeps its text unchanged and is treated as a category shortcut.
      data.shortcutType = ShortcutType.CATEGORY
    }
    val shortcut = HomePageShortcut(data)
    DataLayer.documents().attachDocument(shortcut)
    return shortcut
  }

  private fun loadShortcuts(homePage: HomePage) {
    // The page is attached before any of its shortcuts are read.
    DataLayer.documents().attachDocument(homePage)
    // Then Hydrate his shortcuts
    val pageId = homePage.id()
    var count = 0
    val cursor = cacheManager.database.query(
      QueryBuilder.create(100)
        .selectColumns(
          "homepage_shortcuts", false
        )
        .from("homepage_shortcuts")
        .whereLong(
          "homepage_shortcuts",
          "homepage_id",
          pageId
        )
        .toString(),
      ColumnType.LONG,
      ColumnType.STRING,
      ColumnType.STRING,
      ColumnType.STRING,
      ColumnType.INT,
      ColumnType.LONG,
    )
    try {
      // One temp data object is reused for every shortcut row of this page.
      val tempData = HomePageShortcut.HomepageShortcutTempData()
      // At most three shortcuts are attached to a page
      while (cursor.moveToNext() && count < 3) {
        // The query has no ordering, so which three rows are kept depends on the order in which
        // the database returns them.
        homePage.addShortcut(readShortcut(cursor, tempData))
        count++
      }
    } finally {
      cursor.close()
    }
  }

  private object HomePageMapper : Function<ValueMap, Flowable<TableInsert>> {
    override fun apply(homepage: ValueMap): Flowable<TableInsert> {
      val homepageValues = ArrayList<TypedContentValues>()
      val shortcutsValues = ArrayList<TypedContentValues>()
      var content = TypedContentValues()
      content.putLong("_id", homepage.getLong("id"))
      // position goes through getLongOrDefault, so a record without it still gives a page row.
      content.putLong("position", homepage.getLongOrDefault("position"))
      content.putString("name", homepage.getString("name"))
      homepageValues.add(content)
      for (map in homepage.getMapList<Any?>("shortcuts")) {
        content = TypedContentValues()
        val shortcutValueMap = ValueMap(map, false)
        // The translation helper provides title and subtitle.
        val translationHelper = AbstractTable.forItem(shortcutValueMap)
        content.putLong("_id", shortcutValueMap.getLong("id"))
        content.putString(
          "title",
          translationHelper.findTranslation("title")
        )
        content.putString(
          "subtitle",
          translationHelper.findTranslation("subtitle")
        )
        // The policy is normalised through safeFromValue, and a missing value defaults to
        // FIT_CENTER's server value, so the stored text is always a serverValue.
        content.putString(
          "photo_scale_policy", PhotoStyle.safeFromValue(
            shortcutValueMap.getStringOrDefault(
              "photo_scale_policy",
              PhotoStyle.FIT_CENTER.serverValue()
            )
          )
            .serverValue()
        )
        content.putLong(
          "homepage_id",
          shortcutValueMap.getLong("homepage_id")
        )
        content.putLong(
          "category_id",
          shortcutValueMap.getLong("category_id")
        )
        shortcutsValues.add(content)
      }

      // The homepages insert comes before the homepage_shortcuts insert, and the shortcut insert
      // can hold an empty list when the record has no shortcuts.
      return Flowable.fromArray<TableInsert>(*
        arrayOf(
          TableInsert("homepages", homepageValues),
          TableInsert("homepage_shortcuts", shortcutsValues)
        )
      )
    }
  }
}
