/*
 * Keeps cart entries in a "cart" table, where each row ties a furniture configuration to a project
 * with a quantity and a similarity hash, and exposes reads and writes as RxJava sources and
 * actions. CartSaveAction inserts each project's items in one transaction and writes the generated
 * ids back onto the views. CartItemSaveAction rewrites a single row, and for furniture with
 * several variants it also rewrites the configuration's variant. CartItemsSubscriber streams
 * stored rows as ProjectRecapView objects, resolving each project through a per-subscription map.
 * Removal deletes the rows, then deletes hidden projects that no row references any more.
 */
package com.talrerel.osmose.core.cart

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * Owns the schema of the "cart" table, and all queries below address its columns by the position
 * they have here.
 */
class CartTable(storageManager: StorageDatabase) : SchemaMigration(storageManager, null) {
    override fun createTables() {
        // Both foreign keys cascade, so deleting a furniture configuration or a project also
        // removes the cart rows that point at it.
        storageManager.database.execute("CREATE TABLE cart (_id INTEGER PRIMARY KEY,similarity_hashcode INTEGER,configuration_id INTEGER,quantity INTEGER,linked_project INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE, FOREIGN KEY (linked_project) REFERENCES project (_id) ON DELETE CASCADE )")
        storageManager.database.execute("CREATE INDEX cart_configuration_id_idx ON cart(configuration_id ASC)")
        storageManager.database.execute("CREATE INDEX cart_similarity_hashcode_idx ON cart(similarity_hashcode ASC)")
    }

    override fun dropTables() {
        TableUtils.dropTable(storageManager.database, "cart", true)
    }

    /**
     * The id query runs on the calling thread as soon as this is called, while the deletion itself
     * only runs once the returned Completable is subscribed.
     */
    fun clearCart(): Completable {
        val result = storageManager
            .database
            .query(
                QueryBuilder.create(30)
                    .selectColumns(
                        "cart",
                        true,
                        "_id"
                    ).from("cart").toString(),
                TypedCursor.ColumnType.LONG
            )
        val ids = arrayListOf<Long>().apply {
            try {
                while (result.moveToNext()) {
                    // A null _id is read as 0L.
                    add((result.getLongOrNull(0) ?: 0L))
                }
            } finally {
                result.close()
            }
        }
        return removeCartItems(ids)
    }

    /**
     * Nothing runs until subscription, and the work then runs on the computation scheduler. The
     * linked project ids are read first, because the rows that carry them are gone after the
     * delete.
     */
    fun removeCartItems(cartItemIds: List<Long>): Completable {
        return Completable.fromAction(Action {
            val linkedProjects = Lists.newLinkedList<Long>()
            val projectLinkedCursor = storageManager.database.query(
                QueryBuilder.create(50)
                    .selectColumns(
                        "cart",
                        true,
                        "linked_project"
                    )
                    .from("cart")
                    .whereIn("cart", "_id", cartItemIds)
                    .toString(),
                TypedCursor.ColumnType.LONG
            )
            try {
                while (projectLinkedCursor.moveToNext()) {
                    // A null linked_project is stored as 0L, which then matches no real project in
                    // the cleanup query.
                    linkedProjects.add((projectLinkedCursor.getLongOrNull(0) ?: 0L))
                }
            } finally {
                projectLinkedCursor.close()
            }

            try {
                // The delete is marked successful only after it returns, and endTransaction runs
                // in the finally block either way.
                storageManager.database.beginTransaction()
                val whereClause = QueryBuilder
                    .inClause("cart", "_id", cartItemIds)
                storageManager.database.delete("cart", whereClause)
                storageManager.database.setTransactionSuccessful()
            } finally {
                storageManager.database.endTransaction()
            }

            // Hidden linked projects that no cart item refers to anymore are deleted
            val projectIdsToDelete = Lists.newLinkedList<Long>()
            // This keeps only hidden projects (is_visible false) from the collected ids that have
            // no remaining cart row. For example, if items 1 and 2 both link project 7 and only
            // item 1 is removed, item 2 still references project 7, so the project stays.
            val projectsCursor = storageManager.database.query(
                QueryBuilder.create(50).selectColumns("project", true, "_id")
                    .from("project")
                    .whereIn("project", "_id", linkedProjects)
                    .whereBoolean("project", "is_visible", false)
                    .whereNotExists(QueryBuilder
                        .create(30)
                        .selectColumns("cart", false, "_id")
                        .from("cart")
                        .whereColumnEquals("cart", "linked_project", "project", "_id"))
                    .toString(),
                TypedCursor.ColumnType.LONG
            )
            try {
                while (projectsCursor.moveToNext()) {
                    projectIdsToDelete.add((projectsCursor.getLongOrNull(0) ?: 0L))
                }
            } finally {
                projectsCursor.close()
            }

            // Each project is deleted one at a time through the project DAO, outside the
            // transaction that removed the cart rows.
            val projectDao = DataLayer.projects()
            for (projectId in projectIdsToDelete) {
                projectDao.deleteProject(projectId)
            }
        })
            .subscribeOn(Schedulers.computation())
    }
    /**
     * Emits one list holding the ids of every cart row whose linked_project equals
     * linkedProjectId, then completes.
     */
    inner class CartIdsSubscriber<T>(
        private val linkedProjectId: Long?
    ) : io.reactivex.FlowableOnSubscribe<List<Long>> {

        @Throws(Exception::class)
        override fun subscribe(subscriber: io.reactivex.FlowableEmitter<List<Long>>) {
            val ids = Lists.newLinkedList<Long>()
            val cursor = storageManager
                .database
                .query(
                    QueryBuilder.create(50)
                        .selectColumns(
                            "cart",
                            true,
                            "_id"
                        )
                        .from("cart")
                        .whereLong(
                            "cart",
                            "linked_project",
                            linkedProjectId
                        )
                        .toString(),
                    TypedCursor.ColumnType.LONG
                )
            try {
                while (cursor.moveToNext()) {
                    ids.add((cursor.getLongOrNull(0) ?: 0L))
                }
                // The list is emitted only if the subscriber has not cancelled while the cursor
                // was being read.
                if (!subscriber.isCancelled) {
                    subscriber.onNext(ids)
                    subscriber.onComplete()
                }
            } catch (e: Exception)  {
                // Query or read failures are delivered as onError instead of being thrown from
                // subscribe.
                subscriber.onError(e)
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * Emits one ProjectRecapView per cart row. Rows whose project or configuration cannot be
     * resolved are skipped silently.
     */
    inner class CartItemsSubscriber<T> : io.reactivex.FlowableOnSubscribe<ProjectRecapView> {

        @Throws(Exception::class)
        override fun subscribe(subscriber: io.reactivex.FlowableEmitter<ProjectRecapView>) {
            // The cache lives for a single subscription, so projects loaded here are not shared
            // between subscribers.
            val cachedProjects = Maps.newHashMap<Long, Project>()
            val cursor = queryCartItems(this@CartTable)
            try {
                // Cancellation is checked before each row, so a cancelled subscriber stops the
                // cursor walk early.
                while (!subscriber.isCancelled) {
                    if (!cursor.moveToNext()) break
                    val optional = readCartItem(
                        this@CartTable,
                        cursor,
                        cachedProjects
                    )
                    if (optional.isPresent) {
                        subscriber.onNext(optional.get())
                    }
                }
                if (!subscriber.isCancelled) {
                    subscriber.onComplete()
                }
            } catch ( e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * Turns an id list, such as the one CartIdsSubscriber emits, into the removal Completable from
     * removeCartItems.
     */
    inner class CartItemsMapper : Function<List<Long>, Completable> {

        @Throws(Exception::class)
        override fun apply(ids: List<Long>): Completable {
            return removeCartItems(ids)
        }
    }

    /**
     * Updates an existing row identified by view.id. The configuration_id and linked_project
     * columns are left unchanged.
     */
    class CartItemSaveAction(
        private val cartTable: CartTable,
        private val view: ProjectRecapView
    ) : Action {

        @Throws(Exception::class)
        override fun run() {
            try {
                cartTable.storageManager.database.beginTransaction()
                val cartMap = TypedContentValues()
                val cartValues = ArrayList<TypedContentValues>(1)
                val cartInsert = ArrayList<TableInsert>(1)
                // The hash is recomputed from the view's current state, so it follows changes to
                // the item.
                cartMap.putInteger("similarity_hashcode", view.hashCode())
                cartMap.putInteger("quantity", view.quantity)
                cartValues.add(cartMap)
                cartInsert.add(TableInsert("cart", cartValues))
                val updateQuery = QueryBuilder.equalsLong(
                    "cart",
                    "_id",
                    view.id
                )
                cartTable.storageManager.database.update(cartInsert, updateQuery)
                val furniture = view.configuration.furniture()
                // The variant column is written only for furniture with several variants, and an
                // absent current variant stores null.
                if (furniture.hasMultipleVariants()) {
                    val configMap = TypedContentValues()
                    val configValues = ArrayList<TypedContentValues>(1)
                    val configInsert = ArrayList<TableInsert>(1)
                    configMap.putLong(
                        "variant_id",
                        if (furniture.currentVariant().isPresent) furniture
                            .currentVariant().get().id() else null
                    )
                    configValues.add(configMap)
                    configInsert.add(TableInsert("furniture_configuration", configValues))
                    val query = QueryBuilder
                        .equalsLong(
                            "furniture_configuration",
                            "_id",
                            view.configuration.id
                        )
                    cartTable.storageManager.database.update(configInsert, query)
                }
                cartTable.storageManager.database.setTransactionSuccessful()
            } finally {
                cartTable.storageManager.database.endTransaction()
            }
        }
    }

    /**
     * Inserts new cart rows for every recap inside one transaction, so a failure on any project
     * rolls back all of them.
     */
    class CartSaveAction(
        private val cartTable: CartTable,
        private val recaps: List<RecapViewsByProject>,
        private val optionalProject: Optional<Project>,
        private val force: Boolean
    ) : Action {

        @Throws(Exception::class)
        override fun run() {
            try {
                cartTable.storageManager.database.beginTransaction()
                for (recap in recaps) {
                    val project = recap.project()
                    val items = recap.items()
                    // A project with no items is neither saved nor finished.
                    if (items.isEmpty()) {
                        continue
                    }
                    // The project is saved before its items, because the loop below reads
                    // configuration ids and project.id() from it.
                    DataLayer.projects()
                        .saveProject(project, false)
                    DataLayer.projects()
                        .finishProject(project, optionalProject, force)
                    val values = ArrayList<TypedContentValues>(items.size)
                    val queries = ArrayList<TableInsert>(1)
                    for (i in items.indices) {
                        val item = items[i]
                        val data = TypedContentValues()
                        // The item takes the database id of the matching configuration in the
                        // saved project. Guava's get() throws IllegalStateException if the
                        // configuration is absent, which ends the transaction without marking it
                        // successful.
                        item.configuration.id = project
                            .getConfiguration(item.configuration.instanceId(), true)
                            .get().id
                        data.putLong(
                            "configuration_id",
                            item.configuration.id
                        )
                        data.putInteger(
                            "similarity_hashcode",
                            item.hashCode()
                        )
                        data.putInteger("quantity", item.quantity)
                        data.putLong("linked_project", project.id())
                        values.add(data)
                    }
                    queries.add(TableInsert("cart", values))
                    // The returned ids are matched to items by position. For example, items [a, b]
                    // with cartIds [41, 42] give a.id = 41 and b.id = 42.
                    val cartIds = cartTable.storageManager.database.insert(queries)
                    for (i in items.indices) {
                        items[i].id = cartIds[i]
                    }
                }
                cartTable.storageManager.database.setTransactionSuccessful()
            } finally {
                cartTable.storageManager.database.endTransaction()
            }
        }
    }

    companion object {
        // Loaded projects are cached by id so that each one is read only once
        fun readCartItem(
            cartTable: CartTable,
            cursor: TypedCursor,
            cachedProjects: MutableMap<Long, Project>
        ): Optional<ProjectRecapView> {
            // The result stays absent when either the project or its configuration cannot be
            // found.
            var view: Optional<ProjectRecapView> = Optional.absent()
            var project: Optional<Project>
            // Column 4 is linked_project, and a null value is read as 0L.
            if (cachedProjects.containsKey((cursor.getLongOrNull(4) ?: 0L))) {
                project = Optional.of(cachedProjects[(cursor.getLongOrNull(4) ?: 0L)]!!)
            } else {
                project = DataLayer.projects()
                    .findProject(
                        (cursor.getLongOrNull(4) ?: 0L)
                    )
                // A project is filled and cached only when found, so a missing project is looked
                // up again for every row that references it.
                if (project.isPresent) {
                    DataLayer.projects()
                        .fillProjects(Lists.newArrayList(project.get()))
                    cachedProjects[(cursor.getLongOrNull(4) ?: 0L)] = project.get()
                }
            }
            if (project.isPresent) {
                // Column 2 is configuration_id, which is resolved against the project's
                // configurations by database id.
                val configuration = project.get().getConfigurationByDBId(
                    (cursor.getLongOrNull(2) ?: 0L)
                )
                if (configuration.isPresent) {
                    view = Optional.of(
                        ProjectRecapView.classicUsage(
                            configuration.get(),
                            project.get()
                        )
                    )
                    // Column 0 is the row _id and column 3 is the quantity, so later updates and
                    // removals can address this row.
                    view.get().id = (cursor.getLongOrNull(0) ?: 0L)
                    view.get().quantity = cursor.getInt(3)
                }
            }
            return view
        }

        /**
         * Selects every cart column in table order. The column types follow that order: _id LONG,
         * similarity_hashcode INT, configuration_id LONG, quantity INT, linked_project LONG.
         */
        fun queryCartItems(cartTable: CartTable): TypedCursor {
            val query = QueryBuilder
                .create(50)
                .selectColumns(
                    "cart",
                    false
                ).from("cart").toString()
            return cartTable.storageManager.database.query(
                query, TypedCursor.ColumnType.LONG,
                TypedCursor.ColumnType.INT,
                TypedCursor.ColumnType.LONG,
                TypedCursor.ColumnType.INT,
                TypedCursor.ColumnType.LONG
            )
        }
    }
}
