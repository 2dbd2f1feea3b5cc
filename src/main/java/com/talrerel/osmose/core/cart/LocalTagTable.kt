/*
 * Stores tags, each a name and a category, in local_tag and links them to taggable items through
 * local_tag_link, which holds the item's type, the item's id and the tag id. createTables must run
 * before the other methods. insert creates a tag and returns its id, which linkAll then pairs with
 * taggables. findTagged reads tags back, optionally filtered by tag, item type and item ids. link
 * removes links, and the trigger then drops any tag left with no link.
 */
package com.talrerel.osmose.core.cart

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.dao.TagDao
import com.talrerel.osmose.core.model.interfaces.Taggable
import com.talrerel.osmose.core.model.objects.runtime.LocalTag
import com.talrerel.osmose.core.database.QueryBuilder.SqlUtils.and
import com.talrerel.osmose.core.database.QueryBuilder.SqlUtils.create
import com.talrerel.osmose.core.database.QueryBuilder.SqlUtils.equalsLong
import com.talrerel.osmose.core.database.QueryBuilder.SqlUtils.equalsString
import com.talrerel.osmose.core.database.QueryBuilder.SqlUtils.inClause
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils.dropTable
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.LONG
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.STRING
import com.talrerel.osmose.core.storage.schema.TagTables
import com.talrerel.osmose.core.util.Pair

class LocalTagTable
constructor(storageManager: StorageDatabase) : SchemaMigration(storageManager, null), TagDao {
    override fun findTagged(
            tagToFind: Optional<LocalTag>,
            taggableType: Optional<Taggable.TaggableType>,
            taggableIds: Collection<Long>): DataRow {
        val query = create(100)
        // The join to local_tag_link is built only when filtering by item; with neither a type nor
        // ids, tags are read without looking at links.
        val needsJoin = taggableType.isPresent || !taggableIds.isEmpty()
        // The first column is the linked item id when ids are given and the constant 0 otherwise,
        // so each row keeps the four columns read below as LONG, LONG, STRING, STRING.
        if (!taggableIds.isEmpty()) query.selectColumns("local_tag_link", true, "taggable_id")
        else query.selectValue(0L, true)
        query.selectColumns("local_tag", true, "_id", "name", "category")
                .from("local_tag")
        if (needsJoin) {
            val tagLink = Join("local_tag_link", "tag_id", "local_tag", "_id")
            // The type and id filters sit in the inner join's condition, so ids [3, 4] that both
            // carry tag 7 give one row starting with 3 and one starting with 4.
            if (taggableType.isPresent) tagLink.onEquals("local_tag_link", "taggable_type", taggableType.get().dbValue)
            if (!taggableIds.isEmpty()) tagLink.onIn("local_tag_link", "taggable_id", taggableIds)
            query.innerJoin(tagLink)
        }
        if (tagToFind.isPresent) query.whereString("local_tag", "category", tagToFind.get().category()).whereString("local_tag", "name", tagToFind.get().name())
        return storageManager.database.query(query.toString(), LONG, LONG, STRING, STRING)
    }

    override fun createTables() {
        // local_tag is created first because the foreign key in local_tag_link references it, and
        // each index follows its table.
        storageManager.database.execute("CREATE TABLE local_tag " +
                "(_id INTEGER PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "category TEXT NOT NULL" +
                " )")
        storageManager.database.execute(TagTables.LocalTagIndexes.localTagOrder1)
        // Deleting a tag cascades to its links through the foreign key.
        storageManager.database.execute("CREATE TABLE local_tag_link " +
                "(_id INTEGER PRIMARY KEY," +
                "taggable_type TEXT NOT NULL," +
                "taggable_id INTEGER NOT NULL," +
                "tag_id INTEGER NOT NULL," +
                " FOREIGN KEY (tag_id) REFERENCES local_tag (_id) ON DELETE CASCADE" +
                " )")
        storageManager.database.execute(TagTables.LocalTagLinkIndexes.localTagLinkOrder1)
        storageManager.database.execute(TagTables.LocalTagLinkIndexes.localTagLinkOrder2)
        // After each deleted link, the tag it pointed to is removed if no other link still uses
        // it: a tag linked to two items survives the first unlink and goes with the second.
        storageManager.database.execute("CREATE TRIGGER IF NOT EXISTS localtag_link_delete_cleanup " +
                "AFTER DELETE ON local_tag_link " +
                "BEGIN " +
                "DELETE FROM local_tag WHERE _id = old.tag_id " +
                "AND NOT EXISTS ( " +
                    "SELECT _id FROM local_tag_link " +
                            "WHERE local_tag_link.tag_id = local_tag._id" +
                "); " +
                "END;")
    }

    override fun dropTables() {
        dropTable(storageManager.database, "local_tag", true)
        dropTable(storageManager.database, "local_tag_link", true)
    }

    override fun insert(toCreate: LocalTag): Long {
        val values = TypedContentValues()
        values.putString("name", toCreate.name())
        values.putString("category", toCreate.category())
        // _id is an INTEGER PRIMARY KEY, so the database assigns it, and the returned value serves
        // as tag_id in linkAll.
        val tagId = storageManager.database.insert("local_tag", values)
        return tagId
    }

    override fun linkAll(taggablesAndTagIds: Collection<Pair<Taggable<*>, Long>>) {
        // An empty collection returns before any database call.
        if (taggablesAndTagIds.isEmpty()) return
        val tagLinkValues = ArrayList<TypedContentValues>(taggablesAndTagIds.size)
        val tagLinkInserts = ArrayList<TableInsert>(1)
        for (pair in taggablesAndTagIds) {
            val linkValues = TypedContentValues()
            linkValues.putString("taggable_type", pair.first.taggableType().dbValue)
            linkValues.putLong("taggable_id", pair.first.taggableId())
            linkValues.putLong("tag_id", pair.second)
            tagLinkValues.add(linkValues)
        }
        // All link rows go into one TableInsert, handed to the database in a single insert call.
        tagLinkInserts.add(TableInsert("local_tag_link", tagLinkValues))
        storageManager.database.insert(tagLinkInserts)
    }

    // Deletes the links between the given taggable and the given tags
    override fun link(type: Taggable.TaggableType, taggableId: Long, tagIds: Collection<Long>) {
        // A row goes only when its type, its item id and its tag id in tagIds all match; other
        // items' links to the same tags stay.
        storageManager.database.delete("local_tag_link", and(equalsString("local_tag_link", "taggable_type", type.dbValue), equalsLong("local_tag_link", "taggable_id", taggableId), inClause("local_tag_link", "tag_id", tagIds)))
    }

}
