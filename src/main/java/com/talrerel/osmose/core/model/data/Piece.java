package com.talrerel.osmose.core.model.data;

import com.google.common.base.Optional;

/** An element with a reference, sizes and optional anchor and offset. */
public final class Piece extends Element {
  public String reference;
  public IntPoint pixelSize;
  public FloatPoint minimumSize;
  public FloatPoint maximumSize;
  /**
   * Anchor and offset are null until assigned; callers must set an Optional before reading them.
   */
  public Optional<Vector32> anchor;
  public Optional<Vector32> offset;

  /**
   * {@link Piece} factory, allowing generic instanciations of {@link Piece}.
   *
   * @param <T> Type of {@link Piece}.
   */
  public static interface PieceFactory<T extends Piece> extends ElementFactory<T> {}
}
