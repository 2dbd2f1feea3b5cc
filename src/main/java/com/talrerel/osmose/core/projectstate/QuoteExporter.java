package com.talrerel.osmose.core.projectstate;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Produces quote data and web form parameters from project recap views, following the quote style
 * set in the configurator options.
 */
public interface QuoteExporter {

  /** Whether the themes of all given {@link ProjectRecapView}s can be serialized.
   */
  boolean isExportable(final List<ProjectRecapView> viewsToBeQuoted);

  /** Prepare a quote for given {@link ProjectRecapView}s, according to the current
   * {@link ReferenceStyle}, with the given account info.
   *
   * @param viewsToBeQuoted {@link List} of {@link ProjectRecapView}s to be quoted.
   * @param productAndColorReferences product and color references, may be absent.
   * @see ReferenceStyle
   */
  Map<String, Object> exportQuote(
      final List<ProjectRecapView> viewsToBeQuoted,
      final Optional<String> productAndColorReferences,
      final String ecolixLogin,
      final String ecolixPassword,
      final String ecolixKey);

  /** Build an immutable {@link WebFormParams} for given {@link ProjectRecapView}s, for use in
   * custom web forms.
   *
   * @param viewsToBeQuoted {@link List} of {@link ProjectRecapView}s to be quoted. Must contain
   *     exactly one item.
   */
  WebFormParams buildWebFormParams(final List<ProjectRecapView> viewsToBeQuoted);

  /** Quote reference styles.
   */
  public enum ReferenceStyle {
    /**
     * This is the only style. An implementation that switches on it must throw for any style it
     * does not handle.
     */
    CONFIGURATION_REFERENCE,
  }

  /**
   * Parameters used by web forms displayed by the application.
   */
  public static final class WebFormParams implements Serializable {

    /**
     * Query string to be added to the end of the form URL, with the product and color references.
     */
    public final String queryString;
    /**
     * The name of the furniture.
     */
    public final String furnitureName;
    /**
     * Comma separated names of all the shades of the configuration. Can be empty.
     */
    public final String colorNames;

    /**
     * The fields are final and assigned once, so an instance cannot change after construction.
     * Values are stored exactly as given, with no null check.
     */
    public WebFormParams(String queryString, String furnitureName, String colorNames) {
      this.queryString = queryString;
      this.furnitureName = furnitureName;
      this.colorNames = colorNames;
    }
  }
}
