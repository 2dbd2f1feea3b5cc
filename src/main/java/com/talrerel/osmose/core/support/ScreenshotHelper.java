/*
 * Saves captured images of the 3D view as files and builds the text overlay shown on project
 * screenshots. createScreenshotFile picks a file name and an optional local name from the
 * request's type and configuration, writes the pixmap through the configurator options and then
 * disposes it. generateScreenshot fills a LabelContent according to the options' render setting,
 * using the fill helpers for furniture, shade or plain text layouts and describeState for
 * per-shade flags and tags. captureData wraps a model snapshot into a UserCapture that saves its
 * image under the file name it is given.
 */
package com.talrerel.osmose.core.support;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.StringBuilder;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.chooser.ScreenshotManager;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.configuration.DateFormats;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.TextUtils;
import com.talrerel.osmose.core.model.data.Element;
import com.talrerel.osmose.core.json.JsonWriter;
import com.talrerel.osmose.visualization.gdxengine.helpers.LabelContent;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScreenshotHelper {
    /**
     * Project screenshots go to the project screenshot cache under a generated photo name; every
     * other type goes through saveScreenshot with a local name that stays absent unless an
     * automatic case sets one.
     */
    public static final File createScreenshotFile(ScreenshotRequest screenshot) throws IOException {
        File result;
        if (screenshot.settings.type.equals(ScreenshotType.PROJECT)) {
            result = ConfiguratorController.getOptions().saveScreenshotTo(
                screenshot.pixmap,
                CacheFiles.cacheDirectory(DirectoryType.PROJECT_SCREENSHOT),
                CommonUtils.newPhotoFileName(),
                true
            );
        } else {
            String fileName;
            Optional<String> localName = Optional.absent();
            // A plain SCREENSHOT, or any automatic type without a configuration, gets a generated
            // photo name and no local name.
            if (screenshot.settings.type.equals(ScreenshotType.SCREENSHOT) || screenshot.configuration == null) {
                fileName = CommonUtils.newPhotoFileName();
            } else {
                switch (screenshot.settings.type) {
                    case AUTOMATIC_THEME:
                        // A configuration with no theme yields the fixed name no_theme_0.jpg;
                        // otherwise name and id are joined, so theme Oak with id 12 gives
                        // Oak_12.jpg.
                        Theme theme = screenshot.configuration.themeInstance().theme().orNull();
                        if (theme == null) {
                            fileName = "no_theme_0.jpg";
                        } else {
                            fileName = theme.name() + "_" + theme.id() + ".jpg";
                        }
                        break;
                    case AUTOMATIC_THEME_FOR_FURNITURES:
                        // Same naming as AUTOMATIC_THEME, but the furniture id also becomes the
                        // local name.
                        localName = Optional.of(String.valueOf(screenshot.configuration.furniture().id()));
                        Theme theme2 = screenshot.configuration.themeInstance().theme().orNull();
                        if (theme2 == null) {
                            fileName = "no_theme_0.jpg";
                        } else {
                            fileName = theme2.name() + "_" + theme2.id() + ".jpg";
                        }
                        break;
                    case AUTOMATIC_CONFIGURATION_POSSIBILITY:
                        // The local name is reference_furnitureId followed by the accessory tree
                        // from the root level (parent -1) as built by appendAccessories, while the
                        // file name is the shade key from shadesKey.
                        final StringBuilder nameBuilder = new StringBuilder(
                            screenshot.configuration.reference() + "_" + screenshot.configuration.furniture().id()
                        );
                        List<Accessory> accessories = screenshot.configuration.accessoriesOnParent(-1L);
                        appendAccessories(nameBuilder, screenshot.configuration, accessories);
                        localName = Optional.of(nameBuilder.toString());
                        fileName = shadesKey(screenshot.configuration) + ".jpg";
                        break;
                    case AUTOMATIC_FURNITURE:
                    case AUTOMATIC_FURNITURE_AS_CONFIGURATION:
                        // Both furniture types share the name reference_furnitureId.jpg and use
                        // the furniture id as local name.
                        fileName =
                            screenshot.configuration.reference() + "_" + screenshot.configuration.furniture().id() + ".jpg";
                        localName = Optional.of(String.valueOf(screenshot.configuration.furniture().id()));
                        // A reference.json holding the furniture's raw reference is also written
                        // into the external screenshots folder under the furniture id; if that
                        // folder cannot be created, an IllegalArgumentException stops the call
                        // before the image is saved.
                        final File directory = new File(
                            Model.files().externalDirectoryFor(ExternalDirectoryType.SCREENSHOTS),
                            localName.get()
                        );
                        if (!directory.exists() && !directory.mkdirs()) {
                            throw new IllegalArgumentException("Could not create json file directory : " + directory);
                        }
                        final File jsonFile = new File(directory, "reference.json");
                        final JsonWriter jsonWriter = new JsonWriter();
                        jsonWriter.putString("reference", screenshot.configuration.furniture().rawReference());
                        Model.files().writeStringToFile(jsonFile.getAbsolutePath(), jsonWriter.build());
                        break;
                    default:
                        // PROJECT and SCREENSHOT are handled above, so only a type outside these
                        // cases reaches this throw.
                        throw new IllegalArgumentException("Unsuported screenshot type " + screenshot.settings.type);
                }
            }
            // Only the file name is converted by TextUtils.toSafeFileName; the local name is
            // passed on as built.
            result = ConfiguratorController.getOptions().saveScreenshot(
                screenshot.pixmap,
                localName,
                TextUtils.toSafeFileName(fileName)
            );
        }
        // The pixmap is disposed after a successful save, so the caller must not use it or the
        // request's image again.
        screenshot.pixmap.dispose();
        return result;
    }

    public static final UserCapture captureData(final ModelSnapshot model3DSnapshot) {
        // The lambda receives a file name, saves the snapshot image into the user capture cache
        // under it and keeps the absolute path as the element name.
        return UserCapture.from(fileName -> {
            final Element element = new Element();
            // Fields are filled crosswise: origin takes min, minimum takes max, maximum takes
            // center, and weight takes radius. Readers of Element have to follow this same
            // mapping.
            element.origin = ModelConverters.toPosition(model3DSnapshot.min);
            element.minimum = ModelConverters.toPosition(model3DSnapshot.max);
            element.maximum = ModelConverters.toPosition(model3DSnapshot.center);
            element.weight = model3DSnapshot.radius;
            element.name =
                ConfiguratorController.getOptions().saveScreenshotTo(
                    model3DSnapshot.image,
                    CacheFiles.cacheDirectory(DirectoryType.USER_CAPTURE),
                    fileName,
                    true
                ).getAbsolutePath();
            // The image is disposed right after saving, so it must not be used again once the
            // lambda has run.
            model3DSnapshot.image.dispose();
            return element;
        });
    }

    /**
     * Emits one LabelContent and completes, unless the subscriber has already cancelled; any
     * exception while filling goes to onError instead.
     */
    public static final void generateScreenshot(Project project, io.reactivex.FlowableEmitter subscriber) {
        try {
            LabelContent overlayContent = new LabelContent();
            // NONE and any unmatched setting leave the LabelContent as constructed.
            switch (ConfiguratorController.getOptions().getRenderSettings()) {
                case NONE:
                    break;
                case CUSTOMER_PROJECT:
                    // fillSimpleText sets the overlay text but disables the content, so it is
                    // enabled again right after.
                    fillSimpleText(overlayContent);
                    overlayContent.enabled = true;
                    overlayContent.addTitle(0, project.name());
                    String dateString = DateFormats.formatLongDate(project.getLastUpdateDate());
                    // The last update date is appended to the subtitle list of row 0; this relies
                    // on a SUBTITLE map already existing, since a missing one ends in a
                    // NullPointerException that reaches onError.
                    Map<Integer, ArrayList<String>> subtitlesMap = overlayContent.sections.get(LabelContent.Section.SUBTITLE);
                    ArrayList<String> stringList = subtitlesMap.get(0);
                    if (stringList == null) {
                        stringList = new ArrayList<>();
                    }
                    stringList.add(dateString);
                    subtitlesMap.put(0, stringList);
                    overlayContent.sections.put(LabelContent.Section.SUBTITLE, subtitlesMap);
                    // Customer name and user login are each added as a row 0 detail, with their
                    // localized label, only when the project has a tag of that category.
                    Optional<LocalTag> customerName = project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME);
                    if (customerName.isPresent()) {
                        overlayContent.addDetail(
                            0,
                            Model.instance().text(Strings.SCREENSHOT_PROJECT_CUSTOMER) + " " + (customerName.get()).name()
                        );
                    }
                    Optional<LocalTag> login = project.firstTagOfCategory(LocalTag.ProjectTagCategory.USER_LOGIN);
                    if (login.isPresent()) {
                        overlayContent.addDetail(
                            0,
                            Model.instance().text(Strings.SCREENSHOT_PROJECT_LOGIN) + " " + (login.get()).name()
                        );
                    }
                    break;
                case FURNITURE_THEMES:
                    fillFurnitures(overlayContent, project, true);
                    break;
                case FURNITURES:
                    fillFurnitures(overlayContent, project, false);
                    break;
                case SHADE_ORIENTED:
                    fillShades(overlayContent, project);
                    break;
                case SIMPLE_TEXT:
                    fillSimpleText(overlayContent);
                    break;
                default:
            }
            if (!subscriber.isCancelled()) {
                subscriber.onNext(overlayContent);
                subscriber.onComplete();
            }
        } catch (Exception error) {
            subscriber.onError(error);
        }
    }

    /**
     * Each basic configuration gets its own row, with furniture name as title and configuration
     * reference as description; with printDetails a present theme adds a detail such as Oak (T1),
     * or just Oak when the theme reference is empty.
     */
    private static void fillFurnitures(LabelContent content, Project project, boolean printDetails) {
        content.enabled = true;
        int i = 0;
        for (Configuration configuration : project.basicConfigurations()) {
            content.addTitle(i, configuration.furniture().name());
            content.addDescription(i, configuration.reference());
            if (printDetails && configuration.themeInstance().theme().isPresent()) {
                Theme theme = (configuration.themeInstance().theme().get());
                StringBuilder themeReference = new StringBuilder(theme.name());
                if (!theme.reference().isEmpty()) {
                    themeReference.append(" (").append(theme.reference()).append(")");
                }
                content.addDetail(i, themeReference.toString());
            }
            ++i;
        }
        content.setText(Model.instance().text(Strings.SCREENSHOT_OVERLAY));
    }

    /**
     * Sets only the shared overlay text and leaves the content disabled, so callers that add rows
     * must enable it afterwards.
     */
    private static void fillSimpleText(LabelContent content) {
        content.enabled = false;
        content.setText(Model.instance().text(Strings.SCREENSHOT_OVERLAY));
    }

    /**
     * Configurations without furniture are skipped and use no index; the furniture title sits on
     * the configuration's first row, each furniture-level shade and each accessory takes one row,
     * and one index is skipped after every configuration. Example: a furniture with two shades and
     * one accessory fills rows 0 to 2, leaves 3 empty, and the next configuration starts at 4.
     */
    private static void fillShades(LabelContent content, Project project) {
        fillSimpleText(content);
        content.enabled = true;
        int i = 0;
        for (Configuration configuration : project.basicConfigurations()) {
            if (configuration.hasFurniture()) {
                Map<Long, List<Shade>> shadesMap = configuration.shadesByParentId();

                content.addTitle(i, configuration.furniture().name());

                // Key -1 holds the shades and state of the furniture itself; accessories are
                // looked up by their relationship id.
                List<Shade> shadesOfFurniture = shadesMap.get(-1L);
                InstanceState furnitureState = configuration.instanceState(-1L);
                if (shadesOfFurniture != null) {
                    for (Shade shade : shadesOfFurniture) {
                        content.addDescription(i, shade.name());
                        Optional<String> details = describeState(shade, furnitureState);
                        if (details.isPresent()) {
                            content.addDetail(i, details.get());
                        }
                        ++i;
                    }
                }

                for (Accessory accessory : configuration.accessories().values()) {
                    // The description reads like Arm : Red, Blue, or just the accessory name when
                    // it has no shades; each shade's state text is appended to the detail without
                    // a separator, and the detail is added only if some shade has one.
                    StringBuilder shadeInfos = new StringBuilder(20);
                    StringBuilder stateInfos = new StringBuilder(30);
                    shadeInfos.append(accessory.name());
                    List<Shade> shadesOfAccessory = shadesMap.get(accessory.relationship().id());
                    InstanceState accessoryState = configuration.instanceState(accessory.relationship().id());
                    if (shadesOfAccessory != null) {
                        shadeInfos.append(" : ");
                        for (int accShadeIndex = 0; accShadeIndex < shadesOfAccessory.size(); accShadeIndex += 1) {
                            Shade shade = shadesOfAccessory.get(accShadeIndex);
                            shadeInfos.append(shade.name());
                            Optional<String> details = describeState(shade, accessoryState);
                            if (details.isPresent()) {
                                stateInfos.append(details.get());
                            }
                            if (accShadeIndex < shadesOfAccessory.size() - 1) {
                                shadeInfos.append(", ");
                            }
                        }
                    }
                    content.addDescription(i, shadeInfos.toString());
                    if (stateInfos.length > 0) {
                        content.addDetail(i, stateInfos.toString());
                    }
                    ++i;
                }
                ++i;
            }
        }
    }

    /**
     * Lists the opaque flag, the rotated flag and the shade's tags, in that order, inside
     * parentheses, joined by " / " and followed by a space; tagsCount is computed first so no
     * separator follows the last item. Example: an opaque, unrotated state with one tag gives
     * "(opaque text / tag name) ". A null state adds no flags, and with nothing to list the result
     * is absent.
     */
    private static Optional<String> describeState(Shade shade, InstanceState state) {
        com.talrerel.osmose.core.cache.tables.TagTable cache = DataCaches.CacheAccess.INSTANCE.getTagCache();
        List<ServerTag> tags = cache.getTagsForShade(shade.id());
        int tagsCount =
            tags.size() +
            (state != null && state.isOpaque() ? 1 : 0) +
            (state != null && state.isRotated() ? 1 : 0);
        if (tagsCount > 0) {
            StringBuilder infos = new StringBuilder(20);
            infos.append("(");
            int index = 0;
            if (state != null) {
                if (state.isOpaque()) {
                    infos.append(Model.instance().text(Strings.RECAP_OPAQUE));
                    ++index;
                    if (index < tagsCount) {
                        infos.append(" / ");
                    }
                }
                if (state.isRotated()) {
                    infos.append(Model.instance().text(Strings.RECAP_ROTATED));
                    ++index;
                    if (index < tagsCount) {
                        infos.append(" / ");
                    }
                }
            }
            if (!tags.isEmpty()) {
                for (int t = 0; t < tags.size(); t += 1) {
                    ServerTag tag = tags.get(t);
                    infos.append(tag.displayableFullName());
                    ++index;
                    if (index < tagsCount) {
                        infos.append(" / ");
                    }
                }
            }
            infos.append(") ");
            return Optional.of(infos.toString());
        }
        return Optional.absent();
    }

    /**
     * Walks the accessory tree level by level: each level starts with "/" and lists its
     * accessories as reference_id joined by "_", and their children, found by relationship id,
     * form the next level. Example: roots a(1) and b(2), with c(3) under a, give /a_1_b_2/c_3. An
     * empty starting list appends nothing, and the caller's list is only read.
     */
    private static void appendAccessories(StringBuilder nameBuilder, Configuration configuration, List<Accessory> accessoriesToAppend) {
        while (!accessoriesToAppend.isEmpty()) {
            nameBuilder.append("/");
            List<Accessory> childAccessories = Lists.newArrayList();
            int iteration = 0;
            for (Accessory accessory : accessoriesToAppend) {
                if (iteration != 0) {
                    nameBuilder.append("_");
                }
                nameBuilder.append(accessory.reference()).append("_").append(String.valueOf(accessory.id()));
                childAccessories.addAll(configuration.accessoriesOnParent(accessory.relationship().id()));
                iteration = 1;
            }
            accessoriesToAppend = childAccessories;
        }
    }

    /**
     * Joins the unique "reference_id" strings of all shades with "_". An empty configuration
     * yields "no_shades". Order follows Sets.newHashSet(), which is Guava-defined.
     */
    private static String shadesKey(Configuration configuration) {
        StringBuilder keyBuilder = new StringBuilder(100);
        Set<String> keys = Sets.newHashSet();
        for (Shade shade : configuration.shades().values()) {
            keys.add(shade.reference() + "_" + shade.id());
        }
        keyBuilder.append(Joiner.on("_").join(keys));
        if (keyBuilder.length <= 0) {
            keyBuilder.append("no_shades");
        }
        return keyBuilder.toString();
    }

    /**
     * The names match the cases generateScreenshot switches on: NONE leaves the overlay as
     * constructed, SIMPLE_TEXT shows only the disabled overlay text, and the others add customer,
     * furniture, theme or shade rows.
     */
    public enum ScreenshotOverlayMode {
        NONE,
        CUSTOMER_PROJECT,
        FURNITURES,
        FURNITURE_THEMES,
        SHADE_ORIENTED,
        SIMPLE_TEXT;
    }

    /**
     * The flag is true for the five AUTOMATIC_* types and false for PROJECT and SCREENSHOT, and is
     * read only through isAutomatic.
     */
    public enum ScreenshotType {
        AUTOMATIC_CONFIGURATION_POSSIBILITY(true),
        AUTOMATIC_FURNITURE(true),
        AUTOMATIC_FURNITURE_AS_CONFIGURATION(true),
        AUTOMATIC_THEME(true),
        AUTOMATIC_THEME_FOR_FURNITURES(true),
        PROJECT(false),
        SCREENSHOT(false);

        private final boolean isAutomatic;

        ScreenshotType(boolean isAutomatic) {
            this.isAutomatic = isAutomatic;
        }

        public final boolean isAutomatic() {
            return isAutomatic;
        }
    }

    /**
     * Pairs a captured pixmap, fixed at construction and disposed by createScreenshotFile, with
     * screenshot settings and a configuration; leaving the configuration null makes automatic
     * types fall back to a generated photo name.
     */
    public static final class ScreenshotRequest {
        private final Pixmap pixmap;
        public ScreenshotManager.ScreenshotRequest settings = new ScreenshotManager.ScreenshotRequest();
        public Configuration configuration;

        public ScreenshotRequest(Pixmap pixmap) {
            this.pixmap = pixmap;
        }
    }
}
