/*
 * Builds a CSV report of where a configuration can take accessories and shades, optionally listing
 * the compatible parts for each place. generateData fills two maps keyed by raw location string,
 * one for accessories and one for shades. appendFormatedReport then turns those maps into sorted
 * CSV rows, so it writes nothing until generateData or merge has added entries. merge folds
 * another report's entries into this one when both share a furniture id. toCSV writes one header
 * line and then appends the rows of each report in collection order, with every cell passed
 * through escapeCSVString.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.function.BiFunction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class can generate a report for a {@link Configuration}.
 */
public class ConfigurationReport implements Serializable {

    /**
     * Cell separator, shared by the header written in toCSV and by every row written in
     * appendFormatedReport.
     */
    private static final String SEPARATOR = ",";

    private static final char NEW_LINE = '\n';

    private final Configuration configuration;

    /**
     * Raw accessory location mapped to the (raw reference, name) pairs of its compatible
     * accessories; the value is null when generateData ran without an accessory lister.
     */
    private final Map<String, List<Pair<String, String>>> accessoryLocations = Maps.newHashMap();

    /**
     * Same layout as the accessory map, for shade locations and compatible shades.
     */
    private final Map<String, List<Pair<String, String>>> shadeLocations = Maps.newHashMap();

    /**
     * Both maps start empty, so a new report yields no rows until generateData or merge fills
     * them.
     */
    public ConfigurationReport(final Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Generates all the data need for the report.
     * Listing the compatible parts can be disabled by passing null listers.
     * @param accessoryLister  {@link BiFunction} Lister of compatible accessory.
     * @param shadeLister      {@link BiFunction} Lister of compatible shade.
     */
    public final void generateData(final BiFunction<Configuration, PartInstance, List<Accessory>> accessoryLister, final BiFunction<Configuration, PartInstance, List<Shade>> shadeLister) {
        // Accessory locations are collected only when the furniture has an assembly id; each
        // accessory instance's relationship is turned into a raw location string.
        if (this.configuration.furniture().assemblyId().isPresent()) {
            for (final Accessory accessoryInstance : this.configuration.accessories().values()) {
                final String rawLocation = this.configuration.partInstanceToRawLocation(Modifiable.ModifiableType.ACCESSORIES, accessoryInstance.relationship());
                // The lister runs once per distinct location: a later instance at a location
                // already present never replaces the first entry.
                if (!this.accessoryLocations.containsKey(rawLocation)) {
                    final List<Pair<String, String>> compatibleAccessories;
                    if (accessoryLister != null) {
                        // Each compatible accessory is kept only as its raw reference and name,
                        // which are the two extra CSV columns.
                        final List<Accessory> items = accessoryLister.apply(this.configuration, accessoryInstance.relationship());
                        compatibleAccessories = Lists.newArrayListWithCapacity(items.size());
                        for (final Accessory accessory : items) {
                            compatibleAccessories.add(new Pair<>(accessory.rawReference(), accessory.name()));
                        }
                    } else {
                        // A null value still records the location; appendFormatedReport treats it
                        // like an empty list and writes one row without part columns.
                        compatibleAccessories = null;
                    }
                    this.accessoryLocations.put(rawLocation, compatibleAccessories);
                }
            }
        }
        // Shade locations need the dressing id; a candidate shade slot is built for each shades
        // target zone of the structure and of each accessory.
        if (this.configuration.furniture().getDressingId().isPresent()) {
            final long dressingId = (Long) this.configuration.furniture().getDressingId().get();
            final List<PartInstance> parts = Lists.newArrayList();
            for (final Zone zone : this.configuration.structure().<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
                // Structure zones get location level 0 and parent id -1, and their compatibility
                // pairs the dressing id with the zone id.
                parts.add(PartInstance.from(
                  Optional.absent(),
                  new PartInstance.PartLocation(0l, -1l, PartInstance.PartTarget.from(zone.materialIds())),
                  new PartInstance.PartCompatibility(dressingId, zone.id())
                ));
            }
            for (final Accessory accessory : this.configuration.accessories().values()) {
                for (final Zone zone : accessory.<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
                    // Zones carried by an accessory take that accessory's level and relationship
                    // id in their PartLocation instead of 0 and -1.
                    parts.add(PartInstance.from(
                      Optional.absent(),
                      new PartInstance.PartLocation(accessory.relationship().location().level, accessory.relationship().id(), PartInstance.PartTarget.from(zone.materialIds())),
                      new PartInstance.PartCompatibility(dressingId, zone.id())
                    ));
                }
            }
            for (final PartInstance shadeInstance : parts) {
                final String rawLocation = this.configuration.partInstanceToRawLocation(Modifiable.ModifiableType.SHADES, shadeInstance);
                // As for accessories, only the first slot that maps to a given raw location string
                // is listed and stored.
                if (!this.shadeLocations.containsKey(rawLocation)) {
                    final List<Pair<String, String>> compatibleShades;
                    if (shadeLister != null) {
                        final List<Shade> items = shadeLister.apply(this.configuration, shadeInstance);
                        compatibleShades = Lists.newArrayListWithCapacity(items.size());
                        for (final Shade shade : items) {
                            compatibleShades.add(new Pair<>(shade.rawReference(), shade.name()));
                        }
                    } else {
                        compatibleShades = null;
                    }
                    this.shadeLocations.put(rawLocation, compatibleShades);
                }
            }
        }
    }

    /**
     * Writes the report into a {@link StringBuilder}
     * @param sb the {@link StringBuilder} to write into.
     */
    public final void appendFormatedReport(final StringBuilder sb) {
        // The type labels, configuration reference and furniture id are the same on every row, so
        // they are quoted once here and reused.
        final String escapedOptionType = escapeCSVString("accessory"), 
                     escapedShadeType = escapeCSVString("shade"), 
                     escapedConfigurationReference = escapeCSVString(configuration.reference()), 
                     escapedFurnitureId = escapeCSVString(Long.toString(configuration.furniture().id()));
        
        //make a List first and write them in the StringBuilder afterwards -sorted-.
        final List<String> rows = Lists.newArrayListWithCapacity(this.accessoryLocations.size() + this.shadeLocations.size());
        
        // HashMap iteration order is arbitrary, which is why rows are gathered in a list and
        // sorted before being written.
        for (final Map.Entry<String, List<Pair<String, String>>> arbitraryLocation : this.accessoryLocations.entrySet()) {
            final String location = arbitraryLocation.getKey();
            final List<Pair<String, String>> alternatives = arbitraryLocation.getValue();
            //write the row prefix
            final StringBuilder accessoryRow = new StringBuilder(80);
            accessoryRow.append(escapedOptionType);
            accessoryRow.append(SEPARATOR);
            accessoryRow.append(escapedConfigurationReference);
            accessoryRow.append(SEPARATOR);
            accessoryRow.append(escapedFurnitureId);
            accessoryRow.append(SEPARATOR);
            accessoryRow.append(escapeCSVString(location));
            // A location with no alternatives gives a 4-cell row; otherwise there is one 6-cell
            // row per alternative, so two compatible accessories at one location give two rows
            // with the same prefix.
            if (alternatives == null || alternatives.isEmpty()) {
                //no compatible accessory, write single line
                rows.add(accessoryRow.toString());
            } else {
                //write a row for each alternative compatible accessory
                final String prefix = accessoryRow.toString();
                // Each alternative appends its quoted raw reference and then its quoted name.
                for (final Pair<String, String> alternative : alternatives) {
                    rows.add(new StringBuilder(prefix)
                    .append(SEPARATOR)
                    .append(escapeCSVString(alternative.first))
                    .append(SEPARATOR)
                    .append(escapeCSVString(alternative.second))
                    .toString());
                }
            }
        }
        // Shade rows are built exactly like accessory rows, only with the shade type label.
        for (final Map.Entry<String, List<Pair<String, String>>> arbitraryLocation : this.shadeLocations.entrySet()) {
            final String location = arbitraryLocation.getKey();
            final List<Pair<String, String>> alternatives = arbitraryLocation.getValue();
            //write the row prefix
            final StringBuilder shadeRow = new StringBuilder(80);
            shadeRow.append(escapedShadeType);
            shadeRow.append(SEPARATOR);
            shadeRow.append(escapedConfigurationReference);
            shadeRow.append(SEPARATOR);
            shadeRow.append(escapedFurnitureId);
            shadeRow.append(SEPARATOR);
            shadeRow.append(escapeCSVString(location));
            if (alternatives == null || alternatives.isEmpty()) {
                //no compatible shade, write single line
                rows.add(shadeRow.toString());
            } else {
                //write a row for each alternative compatible shade
                final String prefix = shadeRow.toString();
                for (final Pair<String, String> alternative : alternatives) {
                    rows.add(new StringBuilder(prefix)
                    .append(SEPARATOR)
                    .append(escapeCSVString(alternative.first))
                    .append(SEPARATOR)
                    .append(escapeCSVString(alternative.second))
                    .toString());
                }
            }
        }
        // Rows are sorted as whole strings: since "accessory" sorts before "shade", all accessory
        // rows come first, then rows are ordered by reference, furniture id and location. The sort
        // covers this report only; toCSV does not sort across reports.
        Collections.sort(rows);
        for (final String row : rows) {
            sb.append(row);
            sb.append(NEW_LINE);
        }
    }

    /**
     * Merges the locations of another report of the same furniture into this one.
     * @param other the report to merge.
     */
    public final void merge(final ConfigurationReport other) {
        // Only the furniture ids are compared, so reports of different configurations of one
        // furniture can be merged.
        if (other.configuration.furniture().id() != this.configuration.furniture().id()) {
            throw new IllegalArgumentException("Cannot merge reports of different furnitures.");
        }
        // putAll lets the other report's entry replace this one's for any location present in
        // both.
        this.accessoryLocations.putAll(other.accessoryLocations);
        this.shadeLocations.putAll(other.shadeLocations);
    }

    /**
     * Static method that generates a CSV version of a {@link Collection} of {@link ConfigurationReport}.
     * @param reports  {@link Collection} of reports.
     * @param withReferences  Should the header include the part reference and name columns?
     * @return the CSV version of those reports.
     */
    public static String toCSV(final Collection<ConfigurationReport> reports, final boolean withReferences) {
        // The 500 characters per report are only a starting capacity; the builder grows as needed.
        final StringBuilder sb = new StringBuilder(reports.size() * 500);
        sb.append(escapeCSVString("opt_type"));
        sb.append(SEPARATOR);
        sb.append(escapeCSVString("furniture_reference"));
        sb.append(SEPARATOR);
        sb.append(escapeCSVString("furniture_id"));
        sb.append(SEPARATOR);
        sb.append(escapeCSVString("location"));
        // This flag changes only the header: rows get part cells whenever alternatives exist. The
        // header therefore matches the rows only when the flag agrees with whether listers were
        // passed to generateData.
        if (withReferences) {
            sb.append(SEPARATOR);
            sb.append(escapeCSVString("part_reference"));
            sb.append(SEPARATOR);
            sb.append(escapeCSVString("part_name"));
        }
        sb.append(NEW_LINE);
        // Reports are appended in the collection's iteration order, each already sorted
        // internally.
        for (final ConfigurationReport report : reports) {
            report.appendFormatedReport(sb);
        }
        return sb.toString();
    }

    /**
     * Escaper for CSV values.
     * @param value the value to escape
     * @return the value wrapped in quotes with its quotes doubled, or null if the value is null
     */
    public static String escapeCSVString(final String value) {
        // A null result appended to a StringBuilder becomes the unquoted text null, e.g. for a
        // null configuration reference.
        if (value == null) {
            return null;
        }
        // The extra 4 characters cover the two wrapping quotes plus a little room for doubled
        // quotes.
        final StringBuilder builder = new StringBuilder(value.length() + 4);
        builder.append('"');
        // Without any quote the value is copied unchanged; otherwise each quote is doubled, so a"b
        // becomes "a""b" after wrapping.
        if (value.indexOf('"') != -1) {
            final int size = value.length();
            for (int i = 0; i < size; i++) {
                final char nextChar = value.charAt(i);
                if (nextChar == '"') {
                    builder.append('"');
                }
                builder.append(nextChar);
            }
        } else {
            builder.append(value);
        }
        builder.append('"');
        return builder.toString();
    }
}
