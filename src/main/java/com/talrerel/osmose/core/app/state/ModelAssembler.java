/*
 * Turns furniture configurations, their accessories and their shades into 3D model descriptions,
 * each paired with the cached documents it needs, and hands them to a DownloadQueue together with
 * background documents. buildScene runs the three build helpers twice: once to make plain Model3D
 * objects and once to make ModelGroup objects that also carry parametric child files. Each helper
 * loops over its input and asks a source callback to create a model from the part's typed
 * documents. It then fills the shared fields from the configuration or part, and finally lets the
 * source decorate the result. The axis markers are cached in static AxisMarkers fields the first
 * time they are used, so every later build reuses the option values read then.
 */
package com.talrerel.osmose.core.app.state;

import com.badlogic.gdx.utils.Array;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.support.AxisMarkers;
import com.talrerel.osmose.core.support.ModelConverters;
import com.talrerel.osmose.core.app.project.actions.DownloadQueue;
import com.talrerel.osmose.core.app.project.actions.ModelDownloads;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.cache2.DocumentCacheEntry;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.loaders.DocumentDownloader;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.furniture.CollisionStatus;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.data.SurfaceType;
import com.talrerel.osmose.core.model.data.Vector32;
import com.talrerel.osmose.core.function.Function;
import com.talrerel.osmose.visualization.gdxengine.helpers.BodyMode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelGroup;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Static scene builder (see
 * {@link #buildScene(List, Map, Map, List, Map, Map, List, boolean)
 * buildScene} for example).
 */
// The generic types of the models are not checked here.
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ModelAssembler
{
	/**
	 * Builds the models for a scene.
	 *
	 * @param configurations         Furniture configurations
	 * @param accessories            Accessories mapped to their respective furniture configuration
	 * @param shades                 Shades applicable to this assembler mapped to their respective furniture
	 *                               configuration
	 * @param alternateConfigs       same as the first parameter, for the alternate models
	 * @param alternateAccessories   accessories for the alternate models
	 * @param alternateShades        same as the third parameter, for the alternate models
	 * @param backgrounds            background documents for this assembler
	 * @param ignorePerfectlyDefault If some furnitures might be perfectly default, whether the created models
	 *                               should be set as non-placed.
	 * @return the {@link DownloadQueue} loading the models
	 */
	static DownloadQueue buildScene(
			final List<Configuration> configurations, final Map<Configuration, List<Accessory>> accessories,
			final Map<Configuration, List<Pair<Shade, InstanceState>>> shades,
			final List<Configuration> alternateConfigs, final Map<Configuration, List<Accessory>> alternateAccessories,
			final Map<Configuration, List<Pair<Shade, InstanceState>>> alternateShades,
			final List<Document> backgrounds, final boolean ignorePerfectlyDefault )
	{
		// The queue is created first but only receives work at the very end, after every model has
		// been built; the same instance is returned so the caller can follow the loading.
		final DownloadQueue downloadQueue = new DownloadQueue();

		// Building models
		// Model3D + ModelDownloads
		final List<ModelDownloads<Model3D<File>>> models = Lists.newArrayList();
		// Regular furnitures
		models.addAll( ModelAssembler.<ModelDownloads<Model3D<File>>>buildConfigurationModels( configurations, ignorePerfectlyDefault,
				new ModelAssembler.StructureModelSource<ModelDownloads<Model3D<File>>>()
				{
					@Override
					public ModelDownloads<Model3D<File>> create( final Structure structure, final String title )
					{
						// Documents are grouped by the given type keys, with
						// DownloadedDocumentFilter passed along; the texture group is requested
						// only so that its entries join the download list below.
						final Map<String, List<DocumentCacheEntry>> map = CacheFiles.groupDownloads(
								ModelAssembler.DownloadedDocumentFilter.instance, structure.getTypedDatas(), "anchor", "model", "texture" );

						// Creating and downloading them
						final List<DocumentCacheEntry> downloads = Lists.newArrayList();
						// Every group, textures included, is flattened into one download list,
						// although only the anchor and model files are referenced directly by the
						// model.
						for ( List<DocumentCacheEntry> group : map.values() )
						{
							downloads.addAll( group );
						}

						// Creating the model
						final File anchorFile = ModelAssembler.selectFile( map.get( "anchor" ) );
						// When several entries share a type, selectFile keeps the one with the
						// smallest modified date; it returns null for an empty group.
						final File modelFile = ModelAssembler.selectFile( map.get( "model" ) );
						// Regular furniture is always typed as ModelType.furniture, whereas
						// accessories and shades take their type from part.partType().
						final Model3D<File> model = new Model3D<>( modelFile, anchorFile,
								ModelConverters.toModel3DType( ModelType.furniture ), title );

						return new ModelDownloads<>( model, downloads );
					}

					@Override
					public ModelDownloads<Model3D<File>> decorate( final ModelDownloads<Model3D<File>> modelDownloads,
							final Configuration configuration )
					{
						// Plain furniture models need nothing extra, so the same object is passed
						// through unchanged.
						return modelDownloads;
					}
				} ) );
		// Accessories
		models.addAll( ModelAssembler.<ModelDownloads<Model3D<File>>>buildAccessoryModels( accessories,
				new ModelAssembler.PartModelSource<ModelDownloads<Model3D<File>>>()
				{
					@Override
					public ModelDownloads<Model3D<File>> decorate( final ModelDownloads<Model3D<File>> modelDownloads )
					{
						return modelDownloads;
					}

					@Override
					public ModelDownloads<Model3D<File>> create( final FurniturePart part, final String title )
					{
						// Same steps as the furniture factory, except that the model type comes
						// from the part itself.
						final Map<String, List<DocumentCacheEntry>> map = CacheFiles.groupDownloads(
								ModelAssembler.DownloadedDocumentFilter.instance, part.getTypedDatas(), "anchor", "model", "texture" );

						final List<DocumentCacheEntry> downloads = Lists.newArrayList();
						for ( List<DocumentCacheEntry> group : map.values() )
						{
							downloads.addAll( group );
						}

						final File anchorFile = ModelAssembler.selectFile( map.get( "anchor" ) );
						final File modelFile = ModelAssembler.selectFile( map.get( "model" ) );
						final Model3D<File> model = new Model3D<>( modelFile, anchorFile, ModelConverters.toModel3DType( part.partType() ),
								title );

						return new ModelDownloads<>( model, downloads );
					}
				} ) );
		// Shades
		models.addAll( ModelAssembler.<ModelDownloads<Model3D<File>>>buildShadeModels( shades,
				new ModelAssembler.PartModelSource<ModelDownloads<Model3D<File>>>()
				{
					@Override
					public ModelDownloads<Model3D<File>> decorate( final ModelDownloads<Model3D<File>> modelDownloads )
					{
						return modelDownloads;
					}

					@Override
					public ModelDownloads<Model3D<File>> create( final FurniturePart part, final String title )
					{
						// Same steps as the accessory factory; shades and accessories differ only
						// in how their helper fills the model afterwards.
						final Map<String, List<DocumentCacheEntry>> map = CacheFiles.groupDownloads(
								ModelAssembler.DownloadedDocumentFilter.instance, part.getTypedDatas(), "anchor", "model", "texture" );

						final List<DocumentCacheEntry> downloads = Lists.newArrayList();
						for ( List<DocumentCacheEntry> group : map.values() )
						{
							downloads.addAll( group );
						}

						final File anchorFile = ModelAssembler.selectFile( map.get( "anchor" ) );
						final File modelFile = ModelAssembler.selectFile( map.get( "model" ) );
						final Model3D<File> model = new Model3D<>( modelFile, anchorFile, ModelConverters.toModel3DType( part.partType() ),
								title );

						return new ModelDownloads<>( model, downloads );
					}
				} ) );

		// Building alternate models
		final List<
				ModelDownloads<ModelGroup<File>>
				> alternateModels = Lists.newArrayList();
		// Regular furnitures
		alternateModels.addAll( ModelAssembler.<ModelDownloads<ModelGroup<File>>>buildConfigurationModels( alternateConfigs, ignorePerfectlyDefault,
				new ModelAssembler.StructureModelSource<ModelDownloads<ModelGroup<File>>>()
				{
					@Override
					public ModelDownloads<ModelGroup<File>> create( final Structure structure, final String title )
					{
						// Alternate models also request the "param" group; its files become the
						// group's children rather than the main model file.
						final Map<String, List<DocumentCacheEntry>> map = CacheFiles.groupDownloads(
								ModelAssembler.DownloadedDocumentFilter.instance, structure.getTypedDatas(), "anchor", "model", "param", "texture" );
						// Creating and downloading them
						final List<DocumentCacheEntry> downloads = Lists.newArrayList();

						for ( List<DocumentCacheEntry> group : map.values() )
						{
							downloads.addAll( group );
						}

						final File anchorFile = ModelAssembler.selectFile( map.get( "anchor" ) );
						final File modelFile = ModelAssembler.selectFile( map.get( "model" ) );
						final ModelGroup<File> model = new ModelGroup<>( modelFile, anchorFile, ModelConverters.toModel3DType(
								ModelType.furniture ),
								title );

						final ArrayList<File> files = Lists.newArrayList();
						// Children follow the order of the entries that groupDownloads returned
						// for "param".
						for ( DocumentCacheEntry cacheEntry : map.get( "param" ) )
						{
							files.add( cacheEntry.getFile() );
						}
						// The array is sized to the number of param files, so it is empty when the
						// part has no param documents.
						model.children = Array.with( files.toArray( new File[files.size()] ) );
						return new ModelDownloads<>( model, downloads );
					}

					@Override
					public ModelDownloads<ModelGroup<File>> decorate( final ModelDownloads<ModelGroup<File>> modelDownloads,
							final Configuration configuration )
					{
						// Decorate runs after buildConfigurationModels has filled the shared
						// fields, so these parametric values and the alignment below replace
						// anything set earlier.
						final ModelGroup<File> model = modelDownloads.model;
						model.depth = configuration.parametricInformation().depth;
						model.index = configuration.parametricInformation().doorPanelCount;
						model.selectedIndex = configuration.parametricInformation().fixedIndividualDoorWidth;
						model.height = configuration.parametricInformation().height;
						model.width = configuration.parametricInformation().width;
						// Depth decides the alignment: a depth of 600 selects the NORTH marker
						// with a FRONT third axis, while a depth of 0 or less selects CENTER with
						// BACK.
						final boolean first = configuration.parametricInformation().depth > 0;
						model.setAlignment(
								first ? Model3D.MarkerCenter.NORTH : Model3D.MarkerCenter.CENTER,
								Model3D.AxisPosition.CENTER,
								Model3D.AxisPosition.FRONT,
								first ? Model3D.AxisPosition.FRONT : Model3D.AxisPosition.BACK,
								AxisMarkers.getCenter() );
						return modelDownloads;
					}
				} ) );
		// Accessory
		final List<ModelDownloads<ModelGroup<File>>> accessoryModels = Lists.newArrayList();
		// Alternate accessories go into their own list and are appended after the alternate
		// furniture, so alternateModels ends up ordered as furniture, then accessories, then
		// shades.
		accessoryModels.addAll( ModelAssembler.<ModelDownloads<ModelGroup<File>>>buildAccessoryModels( alternateAccessories,
				new ModelAssembler.PartModelSource<ModelDownloads<ModelGroup<File>>>()
				{
					@Override
					public ModelDownloads<ModelGroup<File>> decorate( final ModelDownloads<ModelGroup<File>> modelDownloads )
					{
						return modelDownloads;
					}

					@Override
					public ModelDownloads<ModelGroup<File>> create( final FurniturePart part, final String title )
					{
						final Map<String, List<DocumentCacheEntry>> map = CacheFiles.groupDownloads(
								ModelAssembler.DownloadedDocumentFilter.instance, part.getTypedDatas(), "anchor", "model", "param", "texture" );
						// Creating and downloading them
						final List<DocumentCacheEntry> downloads = Lists.newArrayList();
						for ( List<DocumentCacheEntry> group : map.values() )
						{
							downloads.addAll( group );
						}

						final File anchorFile = ModelAssembler.selectFile( map.get( "anchor" ) );
						final File modelFile = ModelAssembler.selectFile( map.get( "model" ) );
						final ModelGroup<File> model = new ModelGroup<>( modelFile, anchorFile, ModelConverters.toModel3DType( part
								.partType() ),
								title );
						final ArrayList<File> files = Lists.newArrayList();
						for ( DocumentCacheEntry cacheEntry : map.get( "param" ) )
						{
							files.add( cacheEntry.getFile() );
						}
						model.children = Array.with( files.toArray( new File[files.size()] ) );
						return new ModelDownloads<>( model, downloads );
					}
				} ) );
		// Appending here keeps accessory groups behind every furniture group in the queue input.
		alternateModels.addAll( accessoryModels );
		// Shades
		final List<ModelDownloads<ModelGroup<File>>> shadeModels = Lists.newArrayList();
		shadeModels.addAll( ModelAssembler.<ModelDownloads<ModelGroup<File>>>buildShadeModels( alternateShades,
				new ModelAssembler.PartModelSource<ModelDownloads<ModelGroup<File>>>()
				{
					@Override
					public ModelDownloads<ModelGroup<File>> decorate( final ModelDownloads<ModelGroup<File>> modelDownloads )
					{
						return modelDownloads;
					}

					@Override
					public ModelDownloads<ModelGroup<File>> create( final FurniturePart part, final String title )
					{
						final Map<String, List<DocumentCacheEntry>> map = CacheFiles.groupDownloads(
								ModelAssembler.DownloadedDocumentFilter.instance, part.getTypedDatas(), "anchor", "model", "param", "texture" );
						// Creating and downloading them
						final List<DocumentCacheEntry> downloads = Lists.newArrayList();

						for ( List<DocumentCacheEntry> group : map.values() )
						{
							downloads.addAll( group );
						}

						final File anchorFile = ModelAssembler.selectFile( map.get( "anchor" ) );
						final File modelFile = ModelAssembler.selectFile( map.get( "model" ) );
						final ModelGroup<File> model = new ModelGroup<>( modelFile, anchorFile, ModelConverters.toModel3DType( part
								.partType() ),
								title );

						final ArrayList<File> files = Lists.newArrayList();
						for ( DocumentCacheEntry cacheEntry : map.get( "param" ) )
						{
							files.add( cacheEntry.getFile() );
						}
						model.children = Array.with( files.toArray( new File[
								files.size()] ) );
						return new ModelDownloads<>( model, downloads );
					}
				} ) );
		// Shades are appended last, after furniture and accessories.
		alternateModels.addAll( shadeModels );

		// The actual downloading
		downloadQueue.load( models, alternateModels, backgrounds );
		// Loading was started by load above; the queue is returned without waiting for it.
		return downloadQueue;
	}

	// Adapts the static check to the untyped Function interface that groupDownloads takes; apply
	// casts its input to Document, so any other input type fails with ClassCastException.
	private static final class DownloadedDocumentFilter implements Function
	{
		/**
		 * One stateless instance is shared by all the factories in buildScene.
		 */
		private static final ModelAssembler.DownloadedDocumentFilter instance = new ModelAssembler.DownloadedDocumentFilter();

		@Override
		public Object apply( final Object input )
		{
			final Document document = ( Document ) input;
			// Uses the DocumentDownloader returned by DataLayer.documents() as the second source
			// of download status.
			return ModelAssembler.DownloadedDocumentFilter.apply( DataLayer.documents(), document );
		}

		/**
		 * Whether the document is downloaded, by itself or according to the downloader.
		 *
		 * @param documentDownloader the DocumentDownloader instance
		 * @param document           the document instance
		 */
		public static boolean apply( final DocumentDownloader documentDownloader,
				final Document document )
		{
			// The document's own flag is checked first, so the downloader's cache is consulted
			// only when that flag is false.
			if ( document.isDownloaded() )
			{
				return true;
			}
			// A missing cache entry gives null; both null and false count as not downloaded.
			final Boolean downloaded = documentDownloader.downloadedIds.getIfPresent( document.id() );
			return downloaded != null && downloaded;
		}
	}

	// create builds the model and its download list from a part; decorate is called last, after
	// the helper has set all the shared fields, and its return value is what gets collected.
	interface PartModelSource<T extends ModelDownloads>
	{
		T create( FurniturePart part, String title );

		T decorate( T modelDownloads );
	}

	/**
	 * Builds the models for multiple structures.
	 *
	 * @param configurations List of structures.
	 * @param ignores        If some furnitures might be perfectly default, whether the created models
	 *                       should be set as non-placed.
	 * @return the created models
	 */
	private static <T extends ModelDownloads<? extends Model3D<File>>> List<T> buildConfigurationModels(
			final List<Configuration> configurations, final boolean ignores,
			ModelAssembler.StructureModelSource<T> source )
	{
		// One model is produced for each configuration, in input order.
		final List<T> models = Lists.newArrayList();
		// Creating and downloading them
		for ( Configuration configuration : configurations )
		{
			// Transformations
			Model3D.Transform transformation = ModelConverters.toModel3DTransform( configuration
					.transformations() );
			// The transform is dropped (set to null) only when the position is zero, the rotation
			// is identity, the configuration is not a room and ignores is true; a room at the
			// origin keeps its transform.
			transformation = transformation.position.isZero() &&
			                 transformation.rotation.isIdentity()
			                 && !configuration.isRoom() && ignores ? null : transformation;

			// Model3D + ModelDownloads
			final T modelDownloads = source.create( configuration.structure(), configuration.furniture().toString() );

			// Specifics based on the structure
			final Structure structure = configuration.structure();
			// model is the same object as modelDownloads.model, so writes through either name
			// reach one instance.
			final Model3D<File> model = modelDownloads.model;
			model.placed = structure.isRoom();
			model.startTime = configuration.instanceId();
			model.transform = transformation;
			Model3D.Orientation orientation;
			final SurfaceType support = structure.support();
			// Each surface type maps to the orientation of the same name; any other value throws
			// IllegalArgumentException and aborts the whole scene build.
			switch ( support )
			{
				case floor:
					orientation = Model3D.Orientation.floor;
					break;
				case wall:
					orientation = Model3D.Orientation.wall;
					break;
				case ceiling:
					orientation = Model3D.Orientation.ceiling;
					break;
				case floor_and_wall:
					orientation = Model3D.Orientation.floor_and_wall;
					break;
				case wall_or_ceiling:
					orientation = Model3D.Orientation.wall_or_ceiling;
					break;
				case floor_or_wall_or_ceiling:
					orientation = Model3D.Orientation.floor_or_wall_or_ceiling;
					break;
				default:
					throw new IllegalArgumentException( "Unsuported orientation : " + support );
			}
			model.orientation = orientation;
			model.mask = structure.transformationFlag();
			model.hovered = structure.isShelf();
			model.selected = structure.needsShelf();

			// An absent coordinate defaults to zero; each BigDecimal is narrowed to float.
			model.setOffset
					(
							configuration.furniture().getX().or( BigDecimal.ZERO ).floatValue(),
							configuration.furniture().getY().or( BigDecimal.ZERO ).floatValue(),
							configuration.furniture().getZ().or( BigDecimal.ZERO ).floatValue()
					);

			// Scale takes the overall dimensions, again defaulting to zero when a value is absent.
			model.scale.set(
					configuration.furniture().getXOverall().or( BigDecimal.ZERO ).floatValue(),
					configuration.furniture().getYOverall().or( BigDecimal.ZERO ).floatValue(),
					configuration.furniture().getZOverall().or( BigDecimal.ZERO ).floatValue() );

			// The center is taken from the left, front and up excess values, each defaulting to
			// zero.
			model.center.set(
					configuration.furniture().getLeftExcess().or( BigDecimal.ZERO ).floatValue(),
					configuration.furniture().getFrontExcess().or( BigDecimal.ZERO ).floatValue(),
					configuration.furniture().getUpExcess().or( BigDecimal.ZERO ).floatValue() );

			// Axis markers are read lazily from the settings
			if ( AxisMarkers.centerMarker == null )
			{
				// The option is read only while the static field is null; once set, every later
				// model in this and later builds reuses it.
				AxisMarkers.centerMarker = ConfiguratorController.getOptions().getMarkerCenter();
			}
			final Model3D.MarkerCenter centerMarker = AxisMarkers.centerMarker;
			if ( AxisMarkers.xAxis == null )
			{
				AxisMarkers.xAxis = ConfiguratorController.getOptions().getFirstAxisPosition();
			}
			final Model3D.AxisPosition xAxis = AxisMarkers.xAxis;
			if ( AxisMarkers.yAxis == null )
			{
				AxisMarkers.yAxis = ConfiguratorController.getOptions().getSecondAxisPosition();
			}
			final Model3D.AxisPosition yAxis = AxisMarkers.yAxis;
			if ( AxisMarkers.zAxis == null )
			{
				AxisMarkers.zAxis = ConfiguratorController.getOptions().getThirdAxisPosition();
			}
			// The z axis is read straight from the static field, which holds the same value that
			// was cached just above.
			model.setAlignment(
					centerMarker,
					xAxis,
					yAxis,
					AxisMarkers.zAxis,
					AxisMarkers.getCenter() );

			Model3D.DimensionUnit unit;
			// Only IMPERIAL and METRIC are accepted; anything else throws.
			switch ( configuration.furniture().catalog().measurementSystem() )
			{
				case IMPERIAL:
					unit = Model3D.DimensionUnit.IMPERIAL;
					break;
				case METRIC:
					unit = Model3D.DimensionUnit.METRIC;
					break;
				default:
					throw new IllegalArgumentException( "Unsuported measurement system !" );
			}

			// The collision status picks the physics layer: BOX gives FACE, CONVEX gives FLOOR,
			// NO_COLLISION gives NONE, and any other status throws.
			final CollisionStatus status = configuration.furniture().collisionStatus();
			int layer;
			switch ( status )
			{
				case BOX:
					layer = BodyMode.FACE;
					break;
				case CONVEX:
					layer = BodyMode.FLOOR;
					break;
				case NO_COLLISION:
					layer = BodyMode.NONE;
					break;
				default:
					throw new IllegalArgumentException( "Unrecognized collision status : " + status );
			}
			model.layer = layer;
			// The unit is written through modelDownloads.model, which is the same object as model.
			modelDownloads.model.unit = unit;
			// The structure is passed as the Modifiable, so its accessory locations and shade
			// zones become the targets.
			ModelAssembler.applyAssemblyTargets( modelDownloads, configuration, configuration.structure() );
			ModelAssembler.applyVolumeChecker( model, configuration.furniture().volumeCheckerWorkspace().workspace(),
					configuration.furniture().volumeCheckerWorkspace().offset() );
			// decorate runs after all shared fields are set, so the alternate source's
			// setAlignment overrides the alignment applied above.
			models.add( source.decorate( modelDownloads, configuration ) );
		}
		return models;
	}

	/**
	 * Builds the models for accessories.
	 *
	 * @param accessories furniture configuration mapped with a list of accessory
	 * @return the created models
	 */
	private static <T extends ModelDownloads<? extends Model3D<File>>> List<T> buildAccessoryModels(
			final Map<Configuration, List<Accessory>> accessories, final ModelAssembler.PartModelSource<T> source )
	{
		// Models come out grouped by configuration, in the map's iteration order.
		final List<T> models = Lists.newArrayList();
		// Creating and downloading them
		for ( Map.Entry<Configuration, List<Accessory>> entry : accessories.entrySet() )
		{
			// Sorting the accessory to apply them correctly
			Collections.sort( entry.getValue(), new Accessory.Comparator() );

			// The list was sorted in place just above, so the caller's map values are reordered
			// and models are produced in comparator order.
			for ( Accessory accessory : entry.getValue() )
			{
				// Model3D "constructor" + ModelDownloads
				final T modelDownloads = source.create( accessory, accessory.toString() );

				// No instance state is passed, so the shade-specific fields in applyInstanceInfo
				// are left untouched.
				ModelAssembler.applyInstanceInfo( modelDownloads, accessory.relationship(), Optional.absent(), entry.getKey() );
				ModelAssembler.applyVolumeChecker( modelDownloads.model, accessory.volumeCheckerData().dimensions(), accessory.volumeCheckerData().offset() );
				ModelAssembler.applyAssemblyTargets( modelDownloads, entry.getKey(), accessory );

				// Unlike furniture, accessory coordinates have no zero default and are used
				// directly.
				modelDownloads.model.setOffset
						(
								accessory.x().floatValue(),
								accessory.y().floatValue(),
								accessory.z().floatValue()
						);

				final Optional<AssemblyLocation> parentLocation = accessory.parentLocation();
				// Without a parent location these three flags keep whatever the model was created
				// with.
				if ( parentLocation.isPresent() )
				{
					// Flags from the location the accessory is attached to
					modelDownloads.model.locked = parentLocation.get().isRemovable();
					modelDownloads.model.hidden = parentLocation.get().isRotatable();
					modelDownloads.model.mirrored = parentLocation.get().allowParentRotation();
				}

				final Model3D.Transform transformation = ModelConverters.toModel3DTransform( accessory.transformations() );
				// The transform is stored only when it moves or rotates the model; an identity
				// transform leaves the field as it was created.
				if ( !transformation.position.isZero() || !transformation.rotation.isIdentity() )
				{
					modelDownloads.model.transform = transformation;
				}
				models.add( source.decorate( modelDownloads ) );
			}
		}
		return models;
	}

	/**
	 * Builds the models for shades.
	 *
	 * @param shades furniture configuration mapped with a list of shades
	 * @return the created models
	 */
	private static <T extends ModelDownloads<? extends Model3D<File>>> List<T> buildShadeModels(
			final Map<Configuration, List<Pair<Shade, InstanceState>>> shades, final ModelAssembler.PartModelSource<T> source )
	{
		// Shade lists are not sorted, so models keep the order of each pair list.
		final List<T> models = Lists.newArrayList();
		// Creating and downloading them
		for ( Map.Entry<Configuration, List<Pair<Shade, InstanceState>>> entry : shades.entrySet() )
		{

			for ( Pair<Shade, InstanceState> shadePair : entry.getValue() )
			{
				// Model3D "constructor" + ModelDownloads
				final T modelDownloads = source.create( shadePair.first, shadePair.first.toString() );

				// The shade's InstanceState is passed, so applyInstanceInfo also sets the
				// state-dependent fields.
				ModelAssembler.applyInstanceInfo( modelDownloads, shadePair.first.relationship(), Optional.of( shadePair.second ),
						entry.getKey() );

				// Tags come from the compatibility targets of the shade's location, converted to a
				// string array.
				modelDownloads.model.tags = Array.with( CommonUtils.toStringArray( shadePair
						.first.relationship().location().targetsForCompatibility ) );

				models.add( source.decorate( modelDownloads ) );
			}
		}
		return models;
	}

	// Fills the link between a part and its owning configuration; it returns the same object it
	// received.
	private static <T extends ModelDownloads<? extends Model3D<File>>> T applyInstanceInfo(
			final T modelDownloads, final PartInstance relationship,
			final Optional<InstanceState> optional, final Configuration configuration )
	{
		final Model3D<File> model = modelDownloads.model;
		// A containerId of 0 or less sets first to true, and that value is reused for several
		// flags below.
		final boolean first = relationship.compatibility().containerId <= 0;
		model.flipped = first;
		model.lastTime = configuration.instanceId();
		model.title = relationship.location().firstTargetAsAnchor().targetFor3D();
		model.startTime = relationship.id();
		model.endTime = relationship.location().parentId;

		// Only shades pass a state, so only their models get these fields.
		if ( optional.isPresent() )
		{
			model.visible = !optional.get().isOpaque();
			model.pinned = first;
			model.fixed = optional.get().isRotated();
			model.grouped = first;
		}
		return modelDownloads;
	}

	/**
	 * Sets the accessory location ids and the shade material ids on the model.
	 *
	 * @param outModel   the model to which targets are to be applied
	 * @param instance   the configuration of the furniture
	 * @param modifiable the instance whose targets are read
	 * @param <T>
	 */
	private static <T extends ModelDownloads<? extends Model3D<File>>>
	void applyAssemblyTargets( final T outModel, final Configuration instance,
			final Modifiable modifiable )
	{
		// Each list stays null when the furniture lacks the matching id, and becomes a possibly
		// empty list when the id is present.
		final boolean hasAssembly = instance.furniture().assemblyId().isPresent();
		final boolean hasDressing = instance.furniture().getDressingId().isPresent();
		ArrayList<String> groupNames = null;
		ArrayList<String> keywords = null;

		// Internal ids of the accessory locations
		if ( hasAssembly )
		{
			final ArrayList<String> accessoryNames = Lists.newArrayList();
			for ( AssemblyLocation location : modifiable.<AssemblyLocation>overridableTargets( Modifiable.ModifiableType.ACCESSORIES ) )
			{
				accessoryNames.add( location.internalId() );
			}
			groupNames = accessoryNames;
		}
		// Assigned unconditionally, so any earlier value is replaced, with null when there is no
		// assembly id.
		outModel.model.groupNames = groupNames;

		// Material ids of the shade zones
		if ( hasDressing )
		{
			final ArrayList<String> materialIds = Lists.newArrayList();
			// Only for top level parts or parts whose location allows shade panels
			if ( !modifiable.parentLocation().isPresent() ||
			     modifiable.parentLocation().get().allowShadePanel() )
			{
				// Reached only for parts without a parent location or whose parent location allows
				// shade panels; otherwise keywords becomes an empty list rather than null.
				for ( Zone zone : modifiable.<Zone>overridableTargets( Modifiable.ModifiableType.SHADES ) )
				{
					materialIds.addAll( zone.materialIds() );
				}
			}

			// Set them on the model
			keywords = materialIds;
		}
		// Like groupNames, this overwrites any previous value, with null when the furniture has no
		// dressing id.
		outModel.model.keywords = keywords;
	}

	/**
	 * Sets the bounds of the volume checker on the model.
	 *
	 * @param model the model to which the bounding box is applied
	 * @param min   bottom-left-back of the bounding box
	 * @param max   up-right-front of the bounding box
	 */
	private static void applyVolumeChecker( final Model3D model, final Vector32 min, final Vector32 max )
	{
		// Both vectors are converted independently into the model's bounds fields.
		model.minBounds = ModelConverters.toVector3( min );
		model.maxBounds = ModelConverters.toVector3( max );
	}

	/**
	 * Will try to resolve a generic filename for an item from a list of
	 * {@link DocumentCacheEntry}, using the one with the smallest modified
	 * date if there are multiple.
	 *
	 * @param cacheEntries Documents metadata
	 * @return Selected {@link File}
	 */
	static File selectFile( final List<DocumentCacheEntry> cacheEntries )
	{
		// An empty list gives null, and a single entry is returned without comparing dates.
		if ( cacheEntries.size() == 0 )
		{
			return null;
		}
		if ( cacheEntries.size() == 1 )
		{
			return cacheEntries.get( 0 ).getFile();
		}

		DocumentCacheEntry selectedCandidate = null;
		// Strict comparison keeps the earliest-modified entry: for dates 300, 100 and 200 the
		// second entry wins, and on a tie the entry seen first stays.
		for ( DocumentCacheEntry candidate : cacheEntries )
		{
			if ( selectedCandidate == null || selectedCandidate.getModifiedDate() > candidate.getModifiedDate() )
			{
				selectedCandidate = candidate;
			}
		}

		return selectedCandidate == null ? null : selectedCandidate.getFile();
	}

	// Unlike PartModelSource, decorate also receives the configuration, so parametric data can be
	// copied onto the model.
	interface StructureModelSource<T extends ModelDownloads>
	{
		T create( Structure structure, String title );

		T decorate( T modelDownloads, Configuration configuration );
	}

}
