package com.talrerel.osmose.core.configuration.loading

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.dao.TagDao
import com.talrerel.osmose.core.model.interfaces.Taggable
import com.talrerel.osmose.core.model.objects.runtime.LocalTag
import com.talrerel.osmose.core.util.Pair
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Loads and stores the tags of taggable entities.
 */
class TagStorage(instance: DataLayer) : CacheComponent(instance) {

    /**
     * Store the current tags of this entity, linking / creating them as
     * necessary and unlinking unused ones. Updates IDs of existing and
     * newly-created tags.
     *
     * @param entity Entity to store tags of
     */
    fun saveTags(entity: Taggable<LocalTag>) {
        dataLayer.root.subscribe {

            // GET mode is required here: it returns a non-null list, whereas FILL would return
            // null and also add the stored tags to the entity.
            val storedTags = loadTags(listOf(entity), TagStorage.LoadMode.GET)
            // Stored tags the entity no longer holds; equality decides the match, so a tag equal
            // to a stored one is kept linked.
            val tagsToUnlink =
                storedTags!!
                    .filterNot { entity.tags().contains(it) }
                    .map { it.id() }.toMutableList()

            val tagDao = dao
            // Remove the links of tags the entity no longer has
            tagDao.link(entity.taggableType(), entity.taggableId(), tagsToUnlink)

            val tagsToLink = ArrayList<Pair<Taggable<*>, Long>>()
            for (tag in entity.tags()) {
                // Link tags that don't exist for this entity
                if (!storedTags.contains(tag)) {
                    // Ensure that the tag is in DB
                    if (tag.id() <= -1) {
                        // A negative ID marks an unsaved tag; createTag gives it an ID before the
                        // link pair reads it.
                        createTag(this, tag)
                    }
                    tagsToLink.add(Pair(entity, tag.id()))
                }
            }
            // All new links are written in one call, inside the same transaction as the unlinking
            // above.
            dao.linkAll(tagsToLink)
        }
    }

    enum class LoadMode {
        FILL, GET
    }

    class TagLoader<T>(
        private val mTagStorage: TagStorage,
        private val mType: Taggable.TaggableType
    ) : SingleOnSubscribe<List<LocalTag>> {

        /**
         * Loads every tag of one taggable type, for no particular tag and no particular entities.
         */
        override fun subscribe(e: SingleEmitter<List<LocalTag>>) {
            val tags = getDaoFor(mTagStorage).findTagged(
                Optional.absent(),
                Optional.of(mType),
                emptyList()
            )
            try {
                val list = ArrayList<LocalTag>()
                // Disposal is checked before each row so a cancelled subscriber stops the scan
                // early and gets no result.
                while (!e.isDisposed && tags.moveToNext()) {
                    list.add(readEntry(mTagStorage, tags).second)
                }
                if (!e.isDisposed) {
                    e.onSuccess(list)
                }
            } catch (ex: Exception) {
                e.onError(ex)
            } finally {
                // The cursor is closed on success, error and disposal alike.
                tags.close()
            }
        }

    }

    private val dao: TagDao get() = getDaoFor(this)

    companion object {

        private fun getDaoFor(tagStorage: TagStorage): TagDao {
            return tagStorage.dataLayer.root.shadeLookup
        }

        private fun readEntry(
            tagStorage: TagStorage,
            entry: DataRow
        ): Pair<Long, LocalTag> {
            return readTagEntry(entry)
        }

        // Column order is entity ID, tag ID, name, type; a null tag ID throws here.
        private fun readTagEntry(entry: DataRow): Pair<Long, LocalTag> {
            val entityId = entry.getLong(0)
            val tagId = entry.getLongOrNull(1)!!.toLong()
            val name = entry.getString(2)
            val type = entry.getString(3)
            return Pair(entityId, LocalTag(tagId, name, type))
        }

        /**
         * Create the tag in the cache, reusing the ID of a matching stored tag if there is one.
         *
         * @param tagStorage Current instance of object storage.
         * @param tag        Tag to create.
         */
        fun createTag(
            tagStorage: TagStorage,
            tag: LocalTag
        ) {
            val inCover = getDaoFor(tagStorage).findTagged(
                Optional.of(tag),
                Optional.absent(),
                emptyList()
            )

            try {
                if (inCover.moveToNext()) {
                    // Column 1 of the first match holds the stored tag's ID; later matches are
                    // ignored.
                    tag.setId(inCover.getLong(1))
                }
            } finally {
                inCover.close()
            }
            // Inserts only when no stored match supplied an ID.
            if (tag.id() < 0) {
                tag.setId(getDaoFor(tagStorage).insert(tag))
            }
        }
    }

    /**
     * In FILL mode the tags are added to their taggables and null is returned;
     * in GET mode the tags are returned in a list.
     */
    fun loadTags(
        taggables: List<Taggable<LocalTag>>,
        mode: LoadMode
    ): List<LocalTag>? {
        val loadAll = mode === LoadMode.FILL
        // An empty input returns null in FILL mode and an empty list in GET mode.
        if (taggables.isEmpty()) {
            return if (loadAll) {
                null
            } else {
                Lists.newArrayList()
            }
        }

        val tags = if (loadAll) null else ArrayList<LocalTag>()
        // Keyed by taggable ID, so duplicate IDs keep only the last taggable.
        val taggableSet = Maps.newHashMapWithExpectedSize<Long, Taggable<LocalTag>>(taggables.size)
        taggables.forEach { taggableSet[it.taggableId()] = it }

        val tagsState = dao
            .findTagged(
                Optional.absent(),
                Optional.of(taggables[0].taggableType()),
                taggableSet.keys
            )

        try {
            while (tagsState.moveToNext()) {
                val tag = readTagEntry(tagsState)
                if (loadAll) {
                    // Throws if a row's entity ID is not among the requested taggables.
                    taggableSet[tag.first]!!.tags().add(tag.second)
                } else {
                    tags!!.add(tag.second)
                }
            }
        } finally {
            tagsState.close()
        }
        return tags
    }
}
