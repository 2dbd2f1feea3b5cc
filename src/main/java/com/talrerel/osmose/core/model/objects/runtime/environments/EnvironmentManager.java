/*
 * Holds one instance of each environment kind (3D room, server capture, user captures, whitepage
 * capture and whitepage draft) plus an environment type that selects which one is current. Most
 * interface methods resolve the current one through currentEnvironment() and delegate to it, so
 * the type must be set first; with NONE they do nothing or report empty. Equality, hashing and
 * ordering look only at the type and the selected environment, ignoring data left in the others.
 * copyIn replaces a target manager's state wholesale, and prepareForCreation discards every
 * environment except the current one before preparing it.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;
import com.talrerel.osmose.core.util.CommonUtils;

/**
 * Stores currently used environments.
 */
public class EnvironmentManager implements EnvironmentInterface<EnvironmentManager> {

    /**
     * The sub-environments are created once; clear() and copyIn empty or overwrite them in place,
     * and the accessors hand out these live instances.
     */
    private final Room room = new Room();
    private final ServerCaptures serverCaptures = new ServerCaptures();
    private final UserCaptures userCaptures = new UserCaptures();
    private final WhitePageCaptures whitePageCaptures = new WhitePageCaptures();
    private final WhitePageDraft whitePageDraft = new WhitePageDraft();
    /**
     * Public and mutable; NONE means no environment is current.
     */
    public EnvironmentType environmentType = EnvironmentType.NONE;

    @Override
    public void clear() {
        this.room.clear();
        this.serverCaptures.clear();
        this.userCaptures.clear();
        this.whitePageCaptures.clear();
        this.whitePageDraft.clear();
        // With the type back at NONE, currentEnvironment() returns absent afterwards.
        this.environmentType = EnvironmentType.NONE;
    }

    @Override
    public void removeAllIds() {
        // Only the current environment loses its ids; the others keep theirs.
        final Optional<EnvironmentInterface> currentEnvironment = this.currentEnvironment();
        if (currentEnvironment.isPresent()) {
            currentEnvironment.get().removeAllIds();
        }
    }

    @Override
    public void prepareForCreation(final boolean isAnUpdate) {
        // Each check clears an environment unless it is the current one. For example, with
        // USER_CAPTURE the room, server capture, whitepage capture and whitepage draft are
        // cleared, then userCaptures is prepared with the update flag.
        if (this.environmentType != EnvironmentType.ROOM_3D) {
            this.room.clear();
        }

        if (this.environmentType != EnvironmentType.SERVER_CAPTURE) {
            this.serverCaptures.clear();
        }

        if (this.environmentType != EnvironmentType.USER_CAPTURE) {
            this.userCaptures.clear();
        }

        if (this.environmentType != EnvironmentType.WHITEPAGE_CAPTURE) {
            this.whitePageCaptures.clear();
        }

        if (this.environmentType != EnvironmentType.WHITEPAGE_DRAFT) {
            this.whitePageDraft.clear();
        }

        final Optional<EnvironmentInterface> currentEnvironment = this.currentEnvironment();
        if (currentEnvironment.isPresent()) {
            currentEnvironment.get().prepareForCreation(isAnUpdate);
        }
    }

    @Override
    public void copyIn(final EnvironmentManager environmentManager) {
        // The target is cleared first so nothing from its previous state survives; its type is
        // then set to ours and each sub-environment copies itself into the matching target,
        // including those that are not current.
        environmentManager.clear();

        environmentManager.setType(this.environmentType);
        this.room.copyIn(environmentManager.room);
        this.serverCaptures.copyIn(environmentManager.serverCaptures);
        this.userCaptures.copyIn(environmentManager.userCaptures);
        this.whitePageCaptures.copyIn(environmentManager.whitePageCaptures);
        this.whitePageDraft.copyIn(environmentManager.whitePageDraft);
    }

    @Override
    public boolean isEmpty() {
        final Optional<EnvironmentInterface> currentEnvironment = this.currentEnvironment();
        // NONE counts as empty, as does a current environment that reports itself empty.
        return (!currentEnvironment.isPresent()) || currentEnvironment.get().isEmpty();
    }

    @Override
    public final Optional<String> mainPhoto() {
        final Optional<EnvironmentInterface> currentEnvironment = this.currentEnvironment();
        if (currentEnvironment.isPresent()) {
            return currentEnvironment.get().mainPhoto();
        } else {
            return Optional.absent();
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses a getClass() comparison, so a subclass instance never equals a plain manager.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return environmentEquals((EnvironmentManager) o);
    }

    @Override
    public int hashCode() {
        return environmentHashCode();
    }

    @Override
    public boolean environmentEquals(final EnvironmentManager environmentManager) {
        // Managers with different types are unequal at once; with the same type only the selected
        // environment is compared, and NONE compares equal whatever the stored data.
        if (this.environmentType != environmentManager.environmentType) {
            return false;
        }

        switch (this.environmentType) {
            case ROOM_3D:
                if (!this.room.equals(environmentManager.room)) {
                    return false;
                }
                break;
            case WHITEPAGE_CAPTURE:
                if (!this.whitePageCaptures.environmentEquals(environmentManager.whitePageCaptures)) {
                    return false;
                }
                break;
            case WHITEPAGE_DRAFT:
                if (!this.whitePageDraft.environmentEquals(environmentManager.whitePageDraft)) {
                    return false;
                }
                break;
            case SERVER_CAPTURE:
                if (!this.serverCaptures.equals(environmentManager.serverCaptures)) {
                    return false;
                }
                break;
            case USER_CAPTURE:
                if (!this.userCaptures.environmentEquals(environmentManager.userCaptures)) {
                    return false;
                }
                break;
        }

        return true;
    }

    @Override
    public int environmentHashCode() {
        // Mirrors environmentEquals: the type is always hashed, and the selected environment is
        // added only for a concrete type, so NONE managers hash by type alone.
        int result = 0;
        result = CommonUtils.combineHash(result, this.environmentType);
        switch (this.environmentType) {
            case ROOM_3D:
                result = CommonUtils.combineHash(result, this.room);
                break;
            case SERVER_CAPTURE:
                result = CommonUtils.combineHash(result, this.serverCaptures.environmentHashCode());
                break;
            case USER_CAPTURE:
                result = CommonUtils.combineHash(result, this.userCaptures.environmentHashCode());
                break;
            case WHITEPAGE_CAPTURE:
                result = CommonUtils.combineHash(result, this.whitePageCaptures.environmentHashCode());
                break;
            case WHITEPAGE_DRAFT:
                result = CommonUtils.combineHash(result, this.whitePageDraft.environmentHashCode());
                break;
        }

        return result;
    }

    @Override
    public int compareTo(final EnvironmentManager other) {
        // Orders by type first, then by the selected environment; NONE returns 0 once the types
        // match.
        if (this.environmentType != other.environmentType) {
            return CommonUtils.compareNullable(this.environmentType, other.environmentType);
        }

        switch (this.environmentType) {
            case ROOM_3D:
                return CommonUtils.compareNullable(this.room, other.room);
            case SERVER_CAPTURE:
                return this.serverCaptures.compareTo(other.serverCaptures);
            case USER_CAPTURE:
                return this.userCaptures.compareTo(other.userCaptures);
            case WHITEPAGE_CAPTURE:
                return this.whitePageCaptures.compareTo(other.whitePageCaptures);
            case WHITEPAGE_DRAFT:
                return this.whitePageDraft.compareTo(other.whitePageDraft);
            default:
                return 0;
        }
    }

    /**
     * Returns current environment type.
     */
    public final EnvironmentType type() {
        return this.environmentType;
    }

    /**
     * Sets current environment type.
     */
    public final void setType(final EnvironmentType environmentType) {
        // Only changes the selector; nothing is cleared, so data of the previously current
        // environment stays and is used again if the type is switched back.
        this.environmentType = environmentType;
    }

    /**
     * Returns room training.
     */
    public final Room room() {
        return this.room;
    }

    /**
     * Returns server capture.
     */
    public final ServerCaptures serverCaptures() {
        return this.serverCaptures;
    }

    /**
     * Returns user captures.
     */
    public final UserCaptures userCaptures() {
        return this.userCaptures;
    }

    /**
     * Returns the whitepage capture.
     */
    public final WhitePageCaptures whitePageCaptures() {
        return this.whitePageCaptures;
    }

    /**
     * Returns the whitepage draft.
     */
    public final WhitePageDraft whitePageDraft() {
        return this.whitePageDraft;
    }

    /**
     * Returns current capture as a base capture.
     */
    public final Optional<? extends BaseCapture> currentBaseCapture() {
        // Only user and whitepage captures qualify; any other type, SERVER_CAPTURE included, gives
        // absent. For user captures this is the first capture in the set's iteration order.
        switch (this.type()) {
            case USER_CAPTURE:
                return this.userCaptures().first();
            case WHITEPAGE_CAPTURE:
                return this.whitePageCaptures().capture();
        }
        return Optional.absent();
    }

    /**
     * Returns current capture as a capture.
     */
    public final Optional<? extends Capture> currentCapture() {
        // Like currentBaseCapture but also covers SERVER_CAPTURE; room, draft and NONE give
        // absent.
        switch (this.type()) {
            case SERVER_CAPTURE:
                return this.serverCaptures.capture();
            case USER_CAPTURE:
                return this.userCaptures.first();
            case WHITEPAGE_CAPTURE:
                return this.whitePageCaptures.capture();
        }
        return Optional.absent();
    }

    /**
     * Returns current environment.
     */
    private Optional<EnvironmentInterface> currentEnvironment() {
        // Maps the type to its environment object; NONE gives absent and any other type throws
        // IllegalArgumentException, which then surfaces in each method that calls this.
        switch (this.type()) {
            case ROOM_3D:
                return Optional.of((EnvironmentInterface) this.room);
            case SERVER_CAPTURE:
                return Optional.of((EnvironmentInterface) this.serverCaptures);
            case USER_CAPTURE:
                return Optional.of((EnvironmentInterface) this.userCaptures);
            case WHITEPAGE_CAPTURE:
                return Optional.of((EnvironmentInterface) this.whitePageCaptures);
            case WHITEPAGE_DRAFT:
                return Optional.of((EnvironmentInterface) this.whitePageDraft);
            case NONE:
                return Optional.absent();
        }
        throw new IllegalArgumentException("Unsupported environment type : " + this.type());
    }
}
