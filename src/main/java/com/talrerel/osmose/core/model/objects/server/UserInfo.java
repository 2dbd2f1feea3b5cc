/*
 * Identifies a user session by user id, autolog value and language code. Equality, hashing and
 * ordering all use these three fields in the same order.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.util.CommonUtils;

public class UserInfo implements Comparable<UserInfo> {

    public final String userId, languageCode;
    public final String autolog;

    public UserInfo(String userId, String autolog, String languageCode) {
        this.userId = userId;
        this.autolog = autolog;
        this.languageCode = languageCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, then compares each field with a null-aware check,
        // stopping at the first difference.
        if (obj != null && obj.getClass() == UserInfo.this.getClass()) {
            final UserInfo other = (UserInfo) obj;
            if (!CommonUtils.objectsEqual(this.userId, other.userId)) {
                return false;
            }
            if (!CommonUtils.objectsEqual(this.autolog, other.autolog)) {
                return false;
            }
            return CommonUtils.objectsEqual(this.languageCode, other.languageCode);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the same three fields that equals compares, so equal objects get equal hashes.
        int result = 0;
        result = CommonUtils.combineHash(result, this.userId);
        result = CommonUtils.combineHash(result, this.autolog);
        return CommonUtils.combineHash(result, this.languageCode);
    }

    @Override
    public int compareTo(UserInfo o) {
        int result = CommonUtils.compareStrings(this.userId, o.userId);
        if (result == 0) {
            result = CommonUtils.compareStrings(this.autolog, o.autolog);
        }
        if (result == 0) {
            result = CommonUtils.compareStrings(this.languageCode, o.languageCode);
        }
        return result;
    }
}
