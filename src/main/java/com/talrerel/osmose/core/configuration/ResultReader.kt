/*
 * Reads rows from a DataRow cursor, turns each row into an element with an extractor, and hands
 * the elements on in batches. Each batch goes either to an RxJava FlowableEmitter or into the
 * returned list. Callers set it up through create and the chained with-methods, then call read or
 * readAll. readAll clears the per-read fields when it finishes. The buffer passed between readAll
 * and flush holds one batch, and extraAction sees each batch before it is emitted or collected.
 */
package com.talrerel.osmose.core.configuration

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.db.DataRow
import io.reactivex.FlowableEmitter

class ResultReader<T> private constructor(private val batchSize: Int) {
  private var extraAction: Function1<List<T>, Any>? = null
  private var result: DataRow? = null
  private var extractor: Function1<DataRow, T?>? = null
  @JvmField
  var optionalExtractor: Function1<DataRow, Optional<T>>? = null
  /**
   * Checked only when a subscriber is set; elements for which it returns false are skipped there,
   * while the list path keeps every element.
   */
  private var addingCondition: Function1<T, Boolean>? = null
  private var subscriber: FlowableEmitter<in T>? = null

  fun withExtraAction(extraAction: Function1<List<T>, Any>): ResultReader<T> {
    this.extraAction = extraAction
    return this
  }

  fun withResult(result: DataRow): ResultReader<T> {
    this.result = result
    return this
  }

  fun withExtractor(extractor: Function1<DataRow, T?>): ResultReader<T> {
    this.extractor = extractor
    return this
  }

  fun withAddingCondition(addingCondition: Function1<T, Boolean>): ResultReader<T> {
    this.addingCondition = addingCondition
    return this
  }

  fun withSubscriber(subscriber: FlowableEmitter<in T>): ResultReader<T> {
    this.subscriber = subscriber
    return this
  }

  fun read(): List<T> {
    return readAll()
  }

  fun readAll(): MutableList<T> {
    val elements = Lists.newArrayList<T>()
    // Rows stop being read as soon as the subscriber reports isCancelled true.
    val buffer = Lists.newArrayListWithCapacity<T>(batchSize)
    while (subscriber?.isCancelled != true && result!!.unloadIfLoaded()) {
      // A full buffer is flushed before the next element is added. With batchSize 2 and rows r1,
      // r2, r3, reading r3 first flushes r1 and r2, and the final flush sends r3.
      if (buffer.size >= batchSize) {
        flush(buffer, elements)
      }
      // extractor takes precedence over optionalExtractor, and one of them must be set; a null
      // element is dropped.
      val element =
        if (extractor != null) extractor!!.invoke(result!!) else optionalExtractor!!.invoke(result!!).orNull()
      if (element != null) {
        buffer.add(element)
      }
    }
    // Flushes the last partial batch, which is empty when no rows were read.
    flush(buffer, elements)
    // Clears the per-read state; optionalExtractor, addingCondition and batchSize are kept for a
    // later read.
    extraAction = null
    result = null
    extractor = null
    subscriber = null
    return elements
  }

  /**
   * With a subscriber, elements go to onNext and the returned list stays empty; without one, the
   * whole buffer is appended to elements.
   */
  private fun flush(buffer: MutableList<T>, elements: MutableList<T>) {
    extraAction?.invoke(buffer)
    subscriber?.let { idapSubscriber  ->
      for (element in buffer) {
        if (idapSubscriber .isCancelled) break
        if (addingCondition?.invoke(element) == false) continue
        idapSubscriber .onNext(element)
      }
    } ?: run {
      elements.addAll(buffer)
    }
    buffer.clear()
  }

  companion object Factory {

    fun <T> create(batchSize: Int): ResultReader<T> {
      return ResultReader(batchSize)
    }
  }
}
